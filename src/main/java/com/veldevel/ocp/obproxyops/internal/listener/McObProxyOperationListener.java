package com.veldevel.ocp.obproxyops.internal.listener;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.mc.operation.McObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObProxyCluster;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.obproxyops.internal.listener.event.CreateObProxyClusterEvent;
import com.veldevel.ocp.obproxyops.internal.listener.event.DeleteObProxyClusterEvent;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import jakarta.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class McObProxyOperationListener {

    @Resource
    private OcpClusterProperty ocpClusterProperty;

    @EventListener
    public void onCreateObProxyCluster(CreateObProxyClusterEvent event) {
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            return;
        }
        ObproxyClusterEntity cluster = event.getObproxyClusterEntity();
        if (cluster.getMinVersion() == null || ObSdkUtils.versionBefore(cluster.getMinVersion(), "4.3.1.0")
                || !ObproxyWorkMode.CONFIG_URL.equals(cluster.getWorkMode())) {
            return;
        }
        log.info("Detect create obproxy cluster event, cluster name:{}", cluster.getName());
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        McObProxyClusterOperationManager mcObProxyClusterOperationManager = OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();
        // A second create event for the same pair of ids returns here instead of writing another
        // record.
        McObProxyCluster existsCluster = mcObProxyClusterOperationManager.getMcObProxyCluster(currentOcpClusterId, cluster.getId());
        if (existsCluster != null) {
            log.info("Mc ob proxy cluster {} is already in mc_obproxy_cluster, just skip", existsCluster);
            return;
        }

        // Only the obproxy cluster id, the OCP cluster id and the name are set, and every other
        // field keeps its McObProxyCluster default.
        McObProxyCluster mcObProxyCluster = new McObProxyCluster();
        mcObProxyCluster.setObproxyClusterId(cluster.getId());
        mcObProxyCluster.setOcpClusterId(currentOcpClusterId);
        mcObProxyCluster.setName(cluster.getName());
        OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager().saveMcObProxyCluster(mcObProxyCluster);
        log.info("Create mc obproxy cluster success. Mc obproxy cluster:{}", mcObProxyCluster);
    }

    @EventListener
    public void onDeleteObProxyCluster(DeleteObProxyClusterEvent event) {
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            return;
        }
        // Deletion applies none of the version or work-mode filters used on creation, so both
        // delete calls run for every deleted cluster, including clusters that were never
        // registered.
        ObproxyClusterEntity cluster = event.getObproxyClusterEntity();
        log.info("Detect delete obproxy cluster event, cluster name:{}", cluster.getName());
        Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
        McObProxyClusterOperationManager obProxyClusterOperationManager = OcpMultiClusterOperationManagers.getLeaderMcObProxyClusterOperationManager();

        obProxyClusterOperationManager.deleteMcObLink(currentOcpClusterId, cluster.getId());
        log.info("Delete mc ob link success");
        obProxyClusterOperationManager.deleteMcObProxyCluster(currentOcpClusterId, cluster.getId());
        log.info("Delete mc obproxy cluster success");

    }


}
