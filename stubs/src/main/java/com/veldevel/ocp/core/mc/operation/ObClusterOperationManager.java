// Stand-in for the OB clusters of one server cluster.
package com.veldevel.ocp.core.mc.operation;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Optional;

import lombok.AllArgsConstructor;

/**
 * Only the current one answers, from this server's metadata.
 */
@AllArgsConstructor
public class ObClusterOperationManager {

    private final Long ocpClusterId;

    public Optional<ObClusterEntity> getObClusterEntity(Long ocpObClusterId) {
        OcpMultiClusterOperationManagers.requireCurrent(ocpClusterId);
        return BeanUtils.getBean(ObClusterRepository.class).findById(ocpObClusterId);
    }

    public ObClusterStatus getObClusterStatus(String obClusterName, Long obClusterId) {
        OcpMultiClusterOperationManagers.requireCurrent(ocpClusterId);
        return BeanUtils.getBean(ObClusterRepository.class).findByNameAndObClusterId(obClusterName, obClusterId)
                .map(ObClusterEntity::getStatus)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "obCluster", obClusterName));
    }
}
