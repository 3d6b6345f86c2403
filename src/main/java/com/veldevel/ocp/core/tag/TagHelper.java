package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Helpers over tag requests and mappings.
 */
public class TagHelper {

    /**
     * The tag ids of the requests with that action.
     */
    public static List<Long> getTagIds(List<ResourceTagRequest> requests, TagResourceAction action) {
        return requests.stream().filter(r -> r.getAction() == action).map(ResourceTagRequest::getTagId)
                .collect(Collectors.toList());
    }

    public static Map<Long, List<Tag>> getResourceId2TagsMap(List<TagResourceMapping> mappings) {
        return mappings.stream().collect(Collectors.groupingBy(TagResourceMapping::getResourceId,
                Collectors.mapping(TagResourceMapping::getTag, Collectors.toList())));
    }
}
