package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.tag.TagEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingEntity;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceMappingRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Puts tags on resources and finds the tags of resources.
 */
@Service
public class TagService {

    @Autowired
    private TagRepository tagRepository;

    @Autowired
    private TagResourceMappingRepository tagResourceMappingRepository;

    /**
     * Puts the tags on the resource; a tag it already carries is kept once.
     */
    @Transactional
    public void doTag(List<Long> tagIds, Long resourceId, TagResourceType resourceType) {
        List<Long> present = findTagMappingByResourceIdAndType(List.of(resourceId), resourceType).stream()
                .map(TagResourceMapping::getTagId).collect(Collectors.toList());
        tagIds.stream().distinct().filter(tagId -> !present.contains(tagId)).forEach(tagId -> {
            TagEntity tag = tagRepository.findById(tagId)
                    .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "tag", tagId));
            TagResourceMappingEntity mapping = new TagResourceMappingEntity();
            mapping.setTag(tag);
            mapping.setResourceId(resourceId);
            mapping.setResourceType(resourceType);
            tagResourceMappingRepository.save(mapping);
        });
    }

    @Transactional
    public void unTag(List<Long> tagIds, Long resourceId, TagResourceType resourceType) {
        tagResourceMappingRepository.deleteByResourceIdAndResourceTypeAndTagIdIn(resourceId, resourceType, tagIds);
    }

    @Transactional
    public void deleteAllByResourceIdAndType(Long resourceId, TagResourceType resourceType) {
        tagResourceMappingRepository.deleteByResourceIdAndResourceType(resourceId, resourceType);
    }

    public List<TagResourceMapping> findTagMappingByResourceIdAndType(List<Long> resourceIds,
            TagResourceType resourceType) {
        return map(tagResourceMappingRepository.findByResourceIdInAndResourceType(resourceIds, resourceType));
    }

    public List<TagResourceMapping> findTagMappingByTagIdsAndResourceType(List<Long> tagIds,
            TagResourceType resourceType) {
        return map(tagResourceMappingRepository.findByTagIdInAndResourceType(tagIds, resourceType));
    }

    private List<TagResourceMapping> map(List<TagResourceMappingEntity> entities) {
        return entities.stream().map(e -> new TagResourceMapping(e.getTag().getId(), e.getResourceId(),
                e.getResourceType(), new Tag(e.getTag().getId(), e.getTag().getKey(), e.getTag().getValue())))
                .collect(Collectors.toList());
    }
}
