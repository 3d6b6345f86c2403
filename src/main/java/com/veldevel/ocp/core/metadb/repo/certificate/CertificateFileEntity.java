/*
 * JPA entity for one row of certificate_file, tied to its owning group by a many-to-one reference.
 */
package com.veldevel.ocp.core.metadb.repo.certificate;

import com.veldevel.ocp.core.constant.certificate.FileType;

import jakarta.persistence.Column;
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
 * A certificate file of a group; the content is encrypted with the certificate secret key.
 */
@Getter
@Setter
@Entity
@Table(name = "certificate_file")
public class CertificateFileEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the group's certificateFiles list: this foreign key, not that list, decides
     * which group the file belongs to.
     */
    @ManyToOne
    private CertificateGroupEntity group;

    /**
     * Stored as the constant's name, so renaming a FileType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private FileType fileType;

    /**
     * Length 65535 sizes the text column for the encrypted content.
     */
    @Column(length = 65535)
    private String content;
}
