package com.veldevel.ocp.core.tag.param;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Puts a tag on a resource or takes it off.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceTagRequest {

    private Long tagId;
    private TagResourceAction action;
}
