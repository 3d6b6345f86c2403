/*
 * Spring Data repository with derived lookups and one JPQL projection.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * OB clusters known to the server.
 */
public interface ObClusterRepository extends JpaRepository<ObClusterEntity, Long> {

    /**
     * An Optional single result: Spring Data throws IncorrectResultSizeDataAccessException when
     * more than one row matches.
     */
    Optional<ObClusterEntity> findByNameAndObClusterId(String name, Long obClusterId);

    /**
     * Every cluster with that name, whatever its obClusterId.
     */
    List<ObClusterEntity> findByName(String name);

    /**
     * Selects only the JSON column, without loading entities; the list is empty when no cluster
     * matches.
     */
    @Query("select c.rootServerJson from ObClusterEntity c where c.name = :name and c.obClusterId = :obClusterId")
    List<String> findRootServerJson(@Param("name") String name, @Param("obClusterId") Long obClusterId);
}
