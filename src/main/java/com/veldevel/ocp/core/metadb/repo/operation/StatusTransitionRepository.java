/*
 * Reads the latest recorded transition of one object.
 */
package com.veldevel.ocp.core.metadb.repo.operation;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Recorded status transitions of obproxy clusters and servers.
 */
public interface StatusTransitionRepository extends JpaRepository<StatusTransitionEntity, Long> {

    /**
     * Takes the row with the highest id, which identity generation gives to the latest insert;
     * empty when the object has none.
     */
    Optional<StatusTransitionEntity> findFirstByObjectTypeAndObjectIdOrderByIdDesc(OpsObjectType objectType,
            Long objectId);
}
