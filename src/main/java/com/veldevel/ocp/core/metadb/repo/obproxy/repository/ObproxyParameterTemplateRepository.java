/*
 * Finds templates by exact name, lists the built-in ones, and accepts Specification filters
 * through JpaSpecificationExecutor.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterTemplateEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Obproxy parameter templates, built-in and user-made.
 */
public interface ObproxyParameterTemplateRepository extends JpaRepository<ObproxyParameterTemplateEntity, Long>,
        JpaSpecificationExecutor<ObproxyParameterTemplateEntity> {

    /**
     * Names are not unique in the mapping, so more than one match makes this throw instead of
     * returning one.
     */
    Optional<ObproxyParameterTemplateEntity> findByNameEquals(String name);

    /**
     * Only rows stored as true match; a null builtIn does not.
     */
    @Query("select t from ObproxyParameterTemplateEntity t where t.builtIn = true")
    List<ObproxyParameterTemplateEntity> findAllBuiltInTemplates();
}
