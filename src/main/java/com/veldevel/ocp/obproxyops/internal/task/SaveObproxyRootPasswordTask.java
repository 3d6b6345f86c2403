/*
 * Stores the root@proxysys password of an obproxy cluster as a credential with the OB_PROXY target
 * type. The cluster id, cluster name and password come from the context. From these it builds a
 * credential parameter whose name and description come from the cluster name and whose JDBC
 * property names the proxysys tenant and root user. The parameter is handed to
 * createOrReplaceCredential with validation turned off.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_NAME;
import static com.veldevel.ocp.core.task.common.ContextKey.OBPROXY_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.ROOT_PROXY_SYS_PASSWORD;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Deprecated
public class SaveObproxyRootPasswordTask implements Subtask {

    @Override
    public String getName() {
        return "Save root@proxysys password";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {

        CredentialService credentialService = Beans.credentialService();
        // The cluster id is read straight from the context as a string and parsed. A missing or
        // non-numeric value makes parseLong throw.
        Long obProxyClusterId = Long.parseLong(c.get(OBPROXY_CLUSTER_ID));
        String name = ContextUtils.getContextValue(c, CLUSTER_NAME);
        String password = ContextUtils.getContextValue(c, ROOT_PROXY_SYS_PASSWORD);
        CreateCredentialParam createCredentialParam = new CreateCredentialParam();
        // The validate flag is set to false on the request.
        createCredentialParam.setValidate(false);
        createCredentialParam.setTargetType(AccessTargetType.OB_PROXY);
        // The credential name comes from the cluster name. For example, cluster "pc1" gives
        // "obproxy-credential-pc1".
        createCredentialParam.setName(String.format("obproxy-credential-%s", name));
        createCredentialParam.setDescription(String.format("obproxy cluster %s root@proxysys credential", name));
        // The property holds the fixed tenant "proxysys" and user "root", which match the
        // root@proxysys account named in the task.
        ObJdbcCredentialProperty obJdbcCredentialProperty = ObJdbcCredentialProperty.builder()
                .clusterId(obProxyClusterId)
                .clusterName(name)
                .tenantName("proxysys")
                .username("root")
                .password(password)
                .build();
        createCredentialParam.setObJdbcCredentialProperty(obJdbcCredentialProperty);
        credentialService.createOrReplaceCredential(createCredentialParam);

        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback only logs, and the stored credential is kept.
        log.info("need to do nothing when rollback");
        return c;
    }

    /**
     * Puts a backslash before every dollar sign. For example, "a$b" becomes "a\$b".
     */
    private String escape(String str) {
        return str.replace("$", "\\$");
    }

}
