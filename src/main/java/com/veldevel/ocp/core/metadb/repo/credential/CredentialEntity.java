/*
 * JPA entity for a stored credential, addressed by target type, cluster and tenant, each kept by
 * both id and name.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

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
 * A stored login to a tenant of an OB or obproxy cluster; the password is kept encrypted.
 */
@Getter
@Setter
@Entity
@Table(name = "credential")
public class CredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Stored as the enum name; CredentialRepository looks credentials up by this value together
     * with the cluster name.
     */
    @Enumerated(EnumType.STRING)
    private AccessTargetType targetType;

    private Long clusterId;

    private String clusterName;

    private Long tenantId;

    private String tenantName;

    private String username;

    /**
     * Holds the password only in encrypted form; nothing in this entity encrypts or decrypts it.
     */
    private String encryptedPassword;
}
