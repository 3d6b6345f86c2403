/*
 * JPA entity recording that a resource belongs to the organization, as a type and id pair with no
 * foreign key.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A resource the organization owns (this server has one organization).
 */
@Getter
@Setter
@Entity
@Table(name = "iam_organization_resource")
public class OrganizationResourceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Stored as the enum name.
     */
    @Enumerated(EnumType.STRING)
    private ResourceType resourceType;

    /**
     * Id in the table that resourceType names; nothing in the mapping ties it to that row, so
     * deleting the resource leaves this row behind.
     */
    private Long resourceId;
}
