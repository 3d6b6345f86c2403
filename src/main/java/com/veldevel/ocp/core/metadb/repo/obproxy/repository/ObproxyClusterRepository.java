package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Obproxy clusters with their servers and OB links.
 */
public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long> {

    /**
     * Returns an Optional, so two clusters with the same name make the lookup fail.
     */
    Optional<ObproxyClusterEntity> findByName(String name);

    /**
     * Clusters linked to an OB cluster of that name.
     */
    @Query("select distinct c from ObproxyClusterEntity c join c.obLinks l where l.obClusterName = :obClusterName")
    List<ObproxyClusterEntity> findByConnectableObclusterName(@Param("obClusterName") String obClusterName);

    /**
     * The inner join skips clusters with no links. distinct is needed because each matching link
     * would otherwise repeat its cluster.
     */
    @Query("select distinct c from ObproxyClusterEntity c join c.obLinks l"
            + " where l.obClusterName = :obClusterName and l.obClusterId = :obClusterId")
    List<ObproxyClusterEntity> findByObClusterNameAndObClusterId(@Param("obClusterName") String obClusterName,
            @Param("obClusterId") Long obClusterId);

    /**
     * Clusters whose name contains {@code name} or that link to an OB cluster whose name contains
     * {@code obClusterName}; empty texts match every cluster.
     */
    @Query("select distinct c from ObproxyClusterEntity c left join c.obLinks l"
            + " where c.name like concat('%', :name, '%') or l.obClusterName like concat('%', :obClusterName, '%')")
    List<ObproxyClusterEntity> findByNameOrConnectableObclusterName(@Param("name") String name,
            @Param("obClusterName") String obClusterName);
}
