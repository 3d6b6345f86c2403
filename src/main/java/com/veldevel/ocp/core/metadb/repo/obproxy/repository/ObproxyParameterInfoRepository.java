package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The parameter dictionary: parameters with the version they apply from.
 */
public interface ObproxyParameterInfoRepository extends JpaRepository<ObproxyParameterInfoEntity, Long> {

    Optional<ObproxyParameterInfoEntity> findByName(String name);

    /**
     * Entries of that name (every name when null) that apply from a version no later than the given
     * one (any version when null), compared as versions.
     */
    default List<ObproxyParameterInfoEntity> findByNameAndVersionNotLaterThan(String name, String version) {
        // Reads the whole table and filters in memory, so the cost grows with the dictionary. An
        // entry whose version equals the given one is kept, since the comparison is <= 0.
        return findAll().stream()
                .filter(e -> name == null || name.equals(e.getName()))
                .filter(e -> version == null || new Version(e.getVersion()).compareTo(new Version(version)) <= 0)
                .collect(Collectors.toList());
    }
}
