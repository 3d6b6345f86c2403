package com.veldevel.ocp.core.metadb.repo.tag;

/**
 * Kind of resource a tag is put on.
 */
public enum TagResourceType {

    /**
     * Stored by name in tag_resource_mapping.
     */
    OBPROXY_CLUSTER
}
