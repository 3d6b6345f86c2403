/*
 * Finds mappings for several resources or several tags of one resource type, and deletes some or
 * all of a resource's mappings.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Which tags are on which resources.
 */
public interface TagResourceMappingRepository extends JpaRepository<TagResourceMappingEntity, Long> {

    /**
     * Matches rows whose resource id is any of the given ids.
     */
    List<TagResourceMappingEntity> findByResourceIdInAndResourceType(Collection<Long> resourceIds,
            TagResourceType resourceType);

    /**
     * The reverse lookup: resources that carry any of the given tags.
     */
    List<TagResourceMappingEntity> findByTagIdInAndResourceType(Collection<Long> tagIds, TagResourceType resourceType);

    /**
     * Removes only the listed tags from the resource.
     */
    @Transactional
    void deleteByResourceIdAndResourceTypeAndTagIdIn(Long resourceId, TagResourceType resourceType,
            Collection<Long> tagIds);

    /**
     * Removes every tag from the resource.
     */
    @Transactional
    void deleteByResourceIdAndResourceType(Long resourceId, TagResourceType resourceType);
}
