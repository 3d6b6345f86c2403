package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaEntity;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Parameter metadata read from the yaml files of obproxy rpms.
 */
public interface ObproxyParameterMetaRepository extends JpaRepository<ObproxyParameterMetaEntity, Long> {
}
