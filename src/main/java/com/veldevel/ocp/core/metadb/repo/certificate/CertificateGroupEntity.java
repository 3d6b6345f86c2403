/*
 * JPA entity for certificate_group; its files are read through the inverse side of
 * CertificateFileEntity.group.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A group of certificate files used together, at most one file of each type.
 */
@Getter
@Setter
@Entity
@Table(name = "certificate_group")
public class CertificateGroupEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Mapped by the file's group field, so adding a file to this list alone does not link it;
     * EAGER loads the files with every group read, and a new group starts with an empty list
     * rather than null.
     */
    @OneToMany(mappedBy = "group", fetch = FetchType.EAGER)
    private List<CertificateFileEntity> certificateFiles = new ArrayList<>();
}
