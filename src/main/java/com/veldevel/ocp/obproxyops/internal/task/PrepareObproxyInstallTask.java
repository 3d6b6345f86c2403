/*
 * A subtask whose run and retry do nothing and whose rollback undoes the metadata of an obproxy
 * install. Rollback resolves the obproxy cluster id and the server ids, and each can come from a
 * single-id key or from a list key. If any servers are found, they are removed from the cluster
 * with the need-delete-cluster flag passed along. Each host is then unreserved for the OB_PROXY
 * service under the service name in the context. If no servers are found and the flag is set, the
 * cluster is deleted directly.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareObproxyInstallTask implements Subtask {
    @Override
    public String getName() {
        return "Prepare obproxy install";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        log.info("need to do nothing when run");
        return c;
    }

    @Override
    public Context retry(Context c) {
        log.info("Do nothing when retry.");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("delete obproxy and host info when rollback");
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        // ContextUtils.get is given both OBPROXY_CLUSTER_ID and OBPROXY_CLUSTER_IDS, and
        // Long.parseLong needs a single numeric string from it, or it throws
        // NumberFormatException.
        Long obproxyClusterId = Long.parseLong(ContextUtils.get(c, ContextKey.OBPROXY_CLUSTER_ID,
            ContextKey.OBPROXY_CLUSTER_IDS));

        String serverIdStr = c.get(ContextKey.OBPROXY_SERVER_ID);
        List<Long> serverIds;
        // A single OBPROXY_SERVER_ID takes precedence, and the OBPROXY_SERVER_IDS list is read
        // only when that key is absent. The single id is wrapped in a one-element list, so both
        // cases share the code below.
        if (serverIdStr == null) {
            serverIds = ContextUtils.getContextLongList(c, ContextKey.OBPROXY_SERVER_IDS);
        } else {
            serverIds = new ArrayList<>();
            serverIds.add(Long.parseLong(serverIdStr));
        }
        boolean needDeleteObproxyCluster = ContextUtils.getContextBooleanValue(c,
            ContextKey.OBRPOXY_NEED_DELETE_CLUSTER);
        // With servers present, the decision to delete the cluster goes to removeServerFromCluster
        // through the flag. The direct deleteObproxyCluster call below is only for an empty server
        // list.
        if (serverIds.size() > 0) {
            obproxyService.removeServerFromCluster(serverIds, needDeleteObproxyCluster);
            String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
            String hostIdStr = c.get(ContextKey.HOST_ID);
            List<Long> hostIds;
            // Hosts follow the same rule as servers: HOST_ID, when present, wins over HOST_IDS.
            if (hostIdStr == null) {
                hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
            } else {
                hostIds = new ArrayList<>();
                hostIds.add(Long.parseLong(hostIdStr));
            }
            // Each element is unboxed to long, so a null entry in the list throws
            // NullPointerException.
            for (long hostId : hostIds) {
                log.info("Unreserve host {} for service {} {}", hostId, HostServiceType.OB_PROXY, serviceName);
                Beans.hostServiceManager().unReserveHost(hostId, HostServiceType.OB_PROXY, serviceName);
            }
        } else if (needDeleteObproxyCluster) {
            log.info("Delete empty obproxy cluster.");
            obproxyService.deleteObproxyCluster(obproxyClusterId);
        }
        return c;
    }
}
