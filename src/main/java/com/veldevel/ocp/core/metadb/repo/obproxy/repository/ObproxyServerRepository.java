/*
 * Server lookups filtered by status, a row-locking read, and single-column updates that skip
 * loading the entity. The updates are bulk JPQL run in a transaction, and each one clears the
 * persistence context afterwards. Server entities loaded before such a call are therefore detached
 * and must be read again to see the new value.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import jakarta.persistence.LockModeType;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * Obproxy servers.
 */
public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {

    /**
     * Empty both when no server has the id and when the server is in another operate status.
     */
    Optional<ObproxyServerEntity> findByIdAndOperateStatus(Long id, OperateStatus operateStatus);

    Optional<ObproxyServerEntity> findByIdAndStatusAndOperateStatus(Long id, ObproxyServerStatus status,
            OperateStatus operateStatus);

    /**
     * Reads the server and locks its row until the transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from ObproxyServerEntity s where s.id = :id")
    Optional<ObproxyServerEntity> findByIdForUpdate(@Param("id") Long id);

    /**
     * Sets the status only if it still is the expected one; returns the rows changed.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update ObproxyServerEntity s set s.status = :newStatus where s.id = :id and s.status = :expectedStatus")
    int compareAndUpdateStatus(@Param("id") long id, @Param("newStatus") ObproxyServerStatus newStatus,
            @Param("expectedStatus") ObproxyServerStatus expectedStatus);

    /**
     * Sets only lastActiveTime; returns 1 when a server has the id and 0 otherwise.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update ObproxyServerEntity s set s.lastActiveTime = :time where s.id = :id")
    int updateActiveTime(@Param("id") long id, @Param("time") OffsetDateTime time);

    /**
     * Stores the server's proxy id; returns 0 when no row has the id.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update ObproxyServerEntity s set s.obproxyId = :proxyId where s.id = :id")
    int updateProxyId(@Param("id") long id, @Param("proxyId") Long proxyId);
}
