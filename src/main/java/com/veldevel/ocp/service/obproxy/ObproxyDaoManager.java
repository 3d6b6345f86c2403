/*
 * Wraps the obproxy cluster and server repositories. Lookups either return an Optional or throw
 * NotFoundException carrying the id. Every write goes through saveAndFlush, so the change is
 * flushed to the database at once. Both update methods load the cluster, change one field and save
 * it, all in one transaction.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads and writes obproxy cluster and server rows.
 */
@Service
public class ObproxyDaoManager {

    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    /**
     * Throws NotFoundException with OBPROXY_CLUSTER_NOT_FOUND and the id when no row exists, so
     * callers get an entity or an error, never null.
     */
    public ObproxyClusterEntity nullSafeGetCluster(Long clusterId) {
        return findCluster(clusterId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OBPROXY_CLUSTER_NOT_FOUND, clusterId));
    }

    /**
     * Same contract as nullSafeGetCluster, but for server rows, with OBPROXY_SERVER_NOT_FOUND.
     */
    public ObproxyServerEntity nullSafeGetServer(Long serverId) {
        return obproxyServerRepository.findById(serverId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.OBPROXY_SERVER_NOT_FOUND, serverId));
    }

    public Optional<ObproxyClusterEntity> findCluster(Long clusterId) {
        return obproxyClusterRepository.findById(clusterId);
    }

    public ObproxyClusterEntity saveCluster(ObproxyClusterEntity cluster) {
        return obproxyClusterRepository.saveAndFlush(cluster);
    }

    /**
     * Links the cluster to the certificate group, or unlinks it when the id is null.
     */
    @Transactional
    public void updateClusterCertificateGroup(Long clusterId, Long certificateGroupId) {
        ObproxyClusterEntity cluster = nullSafeGetCluster(clusterId);
        // A new entity carrying only the id is enough to set the link; no group row is read here.
        // With a null id the group stays null, which clears the link.
        CertificateGroupEntity group = null;
        if (certificateGroupId != null) {
            group = new CertificateGroupEntity();
            group.setId(certificateGroupId);
        }
        cluster.setCertificateGroup(group);
        obproxyClusterRepository.saveAndFlush(cluster);
    }

    @Transactional
    public void updateObproxyClusterLockStatus(Long clusterId, ObproxyClusterLockStatus status) {
        ObproxyClusterEntity cluster = nullSafeGetCluster(clusterId);
        // The lock status is written into the cluster's status field. A missing cluster has
        // already thrown before any change.
        cluster.setStatus(status);
        obproxyClusterRepository.saveAndFlush(cluster);
    }
}
