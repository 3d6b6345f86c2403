package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long> {

    Optional<ObClusterEntity> findByNameAndObClusterId(String name, Long obClusterId);

    List<ObClusterEntity> findByName(String name);
}
