/*
 * Maps one link from a tag to a resource; the resource is given only by id and type, with no JPA
 * relation.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A tag put on a resource.
 */
@Getter
@Setter
@Entity
@Table(name = "tag_resource_mapping")
public class TagResourceMappingEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many resources can share one tag; as a ManyToOne it loads eagerly by default.
     */
    @ManyToOne
    private TagEntity tag;

    private Long resourceId;

    /**
     * Stored by enum name.
     */
    @Enumerated(EnumType.STRING)
    private TagResourceType resourceType;
}
