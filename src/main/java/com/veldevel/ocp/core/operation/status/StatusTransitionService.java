package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionRepository;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores the status transitions of objects.
 */
@Service
public class StatusTransitionService {

    @Autowired
    private StatusTransitionRepository statusTransitionRepository;

    public StatusTransitionEntity save(StatusTransitionEntity transition) {
        return statusTransitionRepository.save(transition);
    }

    public Optional<StatusTransitionEntity> findLatest(OpsObjectType objectType, Long objectId) {
        return statusTransitionRepository.findFirstByObjectTypeAndObjectIdOrderByIdDesc(objectType, objectId);
    }
}
