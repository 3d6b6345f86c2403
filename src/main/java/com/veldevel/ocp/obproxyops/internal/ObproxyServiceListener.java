/*
 * When a cluster is deleted, removes the ob links of that cluster through the obproxy service. If
 * the deletion event asks to keep the cluster's information, the links are left in place and only
 * a log line is written.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.event.DeleteClusterEvent;
import com.veldevel.ocp.obproxyops.ObproxyService;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObproxyServiceListener {

    @Autowired
    private ObproxyService obproxyService;

    @EventListener
    public void onDeleteClusterEvent(DeleteClusterEvent event) {
        ObClusterEntity clusterEntity = event.getClusterEntity();
        // Keeping cluster info means the links are kept as well, so this branch changes nothing.
        if (event.isRetainClusterInfo()) {
            log.info("Retain obLinks of cluster:{}", clusterEntity.getName());
        } else {
            log.info("detect cluster been deleted, begin to delete oblinks, obclusterName={}, obClusterId={}",
                    clusterEntity.getName(), clusterEntity.getObClusterId());
            // Links are identified by both the cluster name and its id.
            obproxyService.deleteObLink(clusterEntity.getName(), clusterEntity.getObClusterId());
        }
    }

}
