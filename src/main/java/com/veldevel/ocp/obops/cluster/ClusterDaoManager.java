/*
 * Service over ObClusterRepository that looks clusters up by id, by name, or by name plus
 * obClusterId. It also lists lightweight overviews of every cluster and changes a cluster's
 * status. The status update loads the row through the same not-found check that the id lookup
 * uses.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes OB cluster rows.
 */
@Service
public class ClusterDaoManager {

    @Autowired
    private ObClusterRepository obClusterRepository;

    /**
     * Loads every cluster entity and copies six fields into each overview. It returns an empty
     * list when there are no clusters.
     */
    public List<ObClusterOverview> findAllClusterOverviews() {
        return obClusterRepository.findAll().stream()
                .map(c -> new ObClusterOverview(c.getId(), c.getName(), c.getObClusterId(), c.getType(),
                        c.getStatus(), c.getObVersion()))
                .collect(Collectors.toList());
    }

    /**
     * Throws NotFoundException with COMMON_NOT_FOUND and the arguments "obCluster" and the id
     * instead of returning null.
     */
    public ObClusterEntity nullSafeGetCluster(Long id) {
        return obClusterRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "obCluster", id));
    }

    /**
     * An absent pair gives an empty Optional, not an exception.
     */
    public Optional<ObClusterEntity> getByNameAndObClusterId(String name, Long obClusterId) {
        return obClusterRepository.findByNameAndObClusterId(name, obClusterId);
    }

    /**
     * Returns every row with exactly this name, which may be several rows or none.
     */
    public List<ObClusterEntity> listClusters(String clusterName) {
        return obClusterRepository.findByName(clusterName);
    }

    @Transactional
    public void updateCluster(Long id, ObClusterStatus status) {
        // A missing id throws here, before anything is written, so the transaction rolls back.
        ObClusterEntity cluster = nullSafeGetCluster(id);
        cluster.setStatus(status);
        // Flushing sends the update at once, so later queries in the same transaction see the new
        // status.
        obClusterRepository.saveAndFlush(cluster);
    }
}
