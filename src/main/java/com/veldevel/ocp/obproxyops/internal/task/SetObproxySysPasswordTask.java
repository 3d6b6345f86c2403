/*
 * Sets the obproxy_sys_password parameter on one proxy server to the password the credential
 * service holds for its proxy cluster, when the server version is 3.1.0 or later. The connection
 * used to set it depends on a JSON map in the context keyed by server id. A non-blank entry is
 * taken as the current proxysys password and opens a direct operator on the server's IP, SQL port
 * and host VPC. Otherwise the factory tries to build an operator from the server id. Rollback does
 * nothing.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetObproxySysPasswordTask implements Subtask {

    @Override
    public String getName() {
        return "Set obproxy sys password";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context c) {
        SystemOdpOperatorFactory odpOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        ObproxyServerEntity serverEntity = obproxyDaoManager.nullSafeGetServer(serverId);
        HostEntity hostEntity = hostServiceManager.nullSafeGet(serverEntity.getHostId());
        // The context value is a JSON object mapping server id strings to passwords; a null parse
        // result leaves the password null.
        Map<String, String> proxysysPasswdMap = JsonUtils
                .fromJson(c.get(ContextKey.OBPROXY_PROXYSYS_JSON_PASSWORD), Map.class);
        String proxysysPasswd = null;
        if (proxysysPasswdMap != null) {
            // Keys are text, so the Long id is turned into a string: server 42 looks up key "42".
            proxysysPasswd = proxysysPasswdMap.get(String.valueOf(serverId));
        }
        OdpOperator odpOperator;
        // Without a usable per-server password from the context, the factory builds the operator
        // from the server id alone.
        if (StringUtils.isBlank(proxysysPasswd)) {
            odpOperator = odpOperatorFactory.tryToCreateOdpOperator(serverId);
        } else {
            // The host's VPC id is passed with the address, so the host must be found by
            // nullSafeGet before this point.
            odpOperator = odpOperatorFactory.createOdpOperator(serverEntity.getIp(),
                    serverEntity.getSqlPort(), proxysysPasswd, hostEntity.getVpc().getId());
        }
        // versionBefore is negated, so a server at exactly 3.1.0 or later gets the new password;
        // older servers only log and keep the default proxysys password.
        if (!ObSdkUtils.versionBefore(serverEntity.getVersion(), "3.1.0")) {
            // The password is looked up by the name of the server's proxy cluster, not by server.
            String password = Beans.credentialService().acquireOdpPassword(serverEntity.getCluster().getName());
            odpOperator.setParameter("obproxy_sys_password", password);
        } else {
            log.info("The OBProxy server use default proxysys password ");
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {}
}
