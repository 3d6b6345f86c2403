/*
 * Sets the obproxy_sys_password parameter on one obproxy server to the root@proxysys password from
 * the context. An operator is opened for the server id, and its parameter list is searched for
 * that exact name. The parameter is written only when it is found. Otherwise the server keeps its
 * default and the task only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static com.veldevel.ocp.core.util.BeanUtils.getBean;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetObproxyRootPasswordTask implements Subtask {

    @Override
    public String getName() {
        return "Set root@proxysys password";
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
        SystemOdpOperatorFactory systemObproxyOperatorFactory = getBean(SystemOdpOperatorFactory.class);
        String password = ContextUtils.getContextValue(c, ContextKey.ROOT_PROXY_SYS_PASSWORD);
        Long serverId = ContextUtils.getObproxyServerId(c);
        OdpOperator obproxyOperator = systemObproxyOperatorFactory.createOdpOperator(serverId);

        // Matches the parameter name exactly, using equals on the full list rather than a pattern
        // query.
        List<OdpParameter> parameters = obproxyOperator.listParameters()
                .stream()
                .filter(p -> "obproxy_sys_password".equals(p.getName()))
                .collect(Collectors.toList());
        // A server whose parameter list has no obproxy_sys_password is left unchanged, so the task
        // still succeeds.
        if (parameters.size() > 0) {
            obproxyOperator.setParameter("obproxy_sys_password", password);
        } else {
            log.info("set sys password not supported, remain default");
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback only logs, and the password that was set is not reverted.
        log.info("need to do nothing when rollback");
        return c;
    }

    /**
     * Puts a backslash before every dollar sign. For example, "p$1" becomes "p\$1".
     */
    private String escape(String str) {
        return str.replace("$", "\\$");
    }

}
