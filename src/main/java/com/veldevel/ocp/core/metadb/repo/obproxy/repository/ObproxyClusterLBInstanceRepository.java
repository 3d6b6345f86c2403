/*
 * Derived queries on LB instance registrations, by LB instance id alone or together with the
 * cluster id.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLBInstanceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * LB instances registered for obproxy clusters.
 */
public interface ObproxyClusterLBInstanceRepository extends JpaRepository<ObproxyLBInstanceEntity, Long> {

    List<ObproxyLBInstanceEntity> findAllByLbInstanceId(Long lbInstanceId);

    List<ObproxyLBInstanceEntity> findAllByObproxyClusterIdAndLbInstanceId(Long obproxyClusterId, Long lbInstanceId);

    /**
     * As a derived delete, it loads the matching rows and removes each one inside a transaction.
     */
    @Transactional
    void deleteAllByLbInstanceId(Long lbInstanceId);
}
