package com.veldevel.ocp.core.tag.model;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One tag put on one resource.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagResourceMapping {

    private Long tagId;
    private Long resourceId;
    private TagResourceType resourceType;
    private Tag tag;
}
