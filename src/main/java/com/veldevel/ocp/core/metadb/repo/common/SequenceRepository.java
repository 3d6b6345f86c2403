/*
 * Spring Data repository over SequenceEntity, keyed by the sequence name.
 */
package com.veldevel.ocp.core.metadb.repo.common;

import jakarta.persistence.LockModeType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Named sequences; the locking read serves SequenceService.
 */
public interface SequenceRepository extends JpaRepository<SequenceEntity, String> {

    /**
     * PESSIMISTIC_WRITE takes a row lock held until the surrounding transaction ends, so two
     * callers reading the same name run one after the other; an unknown name gives an empty
     * Optional.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from SequenceEntity s where s.name = :name")
    Optional<SequenceEntity> findByNameForUpdate(@Param("name") String name);
}
