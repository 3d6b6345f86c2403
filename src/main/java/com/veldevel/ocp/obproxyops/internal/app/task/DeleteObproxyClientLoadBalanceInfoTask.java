/*
 * Subtask that clears the load balance records kept for an obproxy cluster, reading everything it
 * needs from the task context. It gets the load balance service bean, the cluster id, the server
 * id list and a flag. When the flag is set, the whole load balance app of the cluster is deleted.
 * Otherwise only the listed servers' info is removed from the cluster. Rollback only logs, so the
 * deletion is not undone.
 */
package com.veldevel.ocp.obproxyops.internal.app.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.app.ObproxyLoadBalanceService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteObproxyClientLoadBalanceInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete obproxy client load balance info";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        ObproxyLoadBalanceService obproxyLoadBalanceService = BeanUtils.getBean(ObproxyLoadBalanceService.class);
        Long obproxyClusterId = c.getLong(ContextKey.OBPROXY_CLUSTER_ID);
        List<Long> obproxyServerIds = ContextUtils.getContextLongList(c, ContextKey.OBPROXY_SERVER_IDS);
        // The server id list is read even when this flag is set, though only the else branch uses
        // it.
        boolean deleteObproxyCluster = c.getBoolean(ContextKey.OBRPOXY_NEED_DELETE_CLUSTER);
        if (deleteObproxyCluster) {
            obproxyLoadBalanceService.deleteLoadBalanceAppByObproxyCluster(obproxyClusterId);
            log.info("delete load balance app by obproxy cluster done, obproxyClusterId={}", obproxyClusterId);
        } else {
            obproxyLoadBalanceService.deleteObproxyServerInfoByObproxyCluster(obproxyClusterId, obproxyServerIds);
            log.info("delete obproxy server info by obproxy cluster done, obproxyClusterId={}, obproxyServerIds={}",
                obproxyClusterId, obproxyServerIds);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    @Override
    public void cancel() {

    }
}
