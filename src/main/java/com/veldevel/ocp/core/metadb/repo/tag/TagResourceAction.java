package com.veldevel.ocp.core.metadb.repo.tag;

/**
 * Whether a tag request puts the tag on or takes it off.
 */
public enum TagResourceAction {

    TAG,
    UNTAG
}
