/*
 * Links a set of OB clusters to an obproxy cluster, and rollback removes exactly those links. run
 * reads identifiers of the form name:id from the context and builds link entities for those not
 * yet linked. It records their identifiers for rollback, saves them, and publishes a cache-refresh
 * event naming the newly linked clusters. rollback reads the recorded list and deletes each link
 * by obproxy cluster, cluster name and cluster id.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventManager;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

@Slf4j
public class AddObLinksTask implements Subtask {

    @Override
    public String getName() {
        return "Add ob links";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        List<String> obIdentifiers = ContextUtils.getContextList(context, ContextKey.OB_CLUSTER_NAME_AND_IDS);

        List<ObLinkEntity> entities = buildObLinkEntities(obproxyClusterId, obIdentifiers);
        // Rollback deletes only the links this run adds.
        context.putList(ContextKey.ADDED_OB_CLUSTER_NAME_AND_IDS,
                entities.stream().map(ObLinkEntity::getObIdentifier).collect(Collectors.toList()));

        // The added list is written before this early return, so a run that adds nothing leaves
        // rollback nothing to delete.
        if (CollectionUtils.isEmpty(entities)) {
            log.info("No need to add ob links.");
            return context;
        }

        List<String> clusterNames = entities.stream()
                .map(ObLinkEntity::getObClusterName)
                .collect(Collectors.toList());
        log.info("Add ob links to obproxy cluster {}, ob cluster are: {}", obproxyClusterId, clusterNames);

        // The new rows are saved and flushed before the refresh event is published.
        Beans.obLinkRepository().saveAllAndFlush(entities);

        DistributedEventManager distributedEventManager = BeanUtils.getBean(DistributedEventManager.class);
        // Only the newly linked cluster names are sent in the event, not every cluster on the
        // obproxy cluster.
        distributedEventManager.publishEvent(new RefreshClusterCacheEvent(clusterNames));

        return context;
    }

    /**
     * Builds one unsaved entity per identifier not already linked, each owned by the loaded
     * obproxy cluster and using the default read-only proxy username. Example: with an existing
     * link c1:1 and input [c1:1, c2:7], only one entity is returned, for cluster c2 with id 7.
     * Only links already on the cluster are skipped, so an identifier repeated in the input yields
     * repeated entities.
     */
    private List<ObLinkEntity> buildObLinkEntities(Long obproxyClusterId, List<String> obIdentifiers) {
        String proxyroUserName = Beans.propertyManager().getObProxyReadonlyDefaultUsername();
        ObproxyClusterEntity obproxyClusterEntity = Beans.obproxyService().nullSafeGetCluster(obproxyClusterId);
        Set<ObLinkEntity> obLinks = obproxyClusterEntity.getObLinks();
        Set<String> linkedObIdentifiers = new HashSet<>();
        // A cluster with a null or empty link set keeps the empty set, so every input identifier
        // counts as new.
        if (!CollectionUtils.isEmpty(obLinks)) {
            linkedObIdentifiers =
                    obLinks.stream().map(ObLinkEntity::getObIdentifier).collect(Collectors.toSet());
        }
        List<ObLinkEntity> obLinkEntityList = new ArrayList<>();
        for (String obIdentifier : obIdentifiers) {
            if (linkedObIdentifiers.contains(obIdentifier)) {
                continue;
            }
            // Only the first two fields of the split are used. An identifier with no colon throws
            // ArrayIndexOutOfBoundsException, and a non-numeric id throws NumberFormatException.
            String[] nameAndId = obIdentifier.split(":");
            String clusterName = nameAndId[0];
            Long obClusterId = Long.parseLong(nameAndId[1]);

            ObLinkEntity entity = new ObLinkEntity();
            entity.setObproxyCluster(obproxyClusterEntity);
            entity.setObClusterId(obClusterId);
            entity.setObClusterName(clusterName);
            entity.setUsername(proxyroUserName);

            obLinkEntityList.add(entity);
        }
        return obLinkEntityList;
    }

    @Override
    public Context rollback(Context context) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
        List<String> obIdentifiers = ContextUtils.getContextList(context, ContextKey.ADDED_OB_CLUSTER_NAME_AND_IDS);
        // No recorded list means run stopped before recording its additions, so there is nothing
        // to remove.
        if (obIdentifiers == null) {
            return context;
        }

        ObproxyService obproxyService = Beans.obproxyService();

        // Deletes the links this run added; links that were there before it stay.
        obIdentifiers.forEach(obIdentifier -> {
            String[] nameAndId = obIdentifier.split(":");
            String clusterName = nameAndId[0];
            Long obClusterId = Long.parseLong(nameAndId[1]);
            log.info("Try to delete ob link: ob {}, obproxy {}.", clusterName, obproxyClusterId);
            // Each link is deleted by its own call, passing a one-element id list together with
            // its cluster name.
            obproxyService.deleteObLinks(obproxyClusterId, clusterName, Collections.singletonList(obClusterId));
        });
        return context;
    }

    @Override
    public void cancel() {}
}
