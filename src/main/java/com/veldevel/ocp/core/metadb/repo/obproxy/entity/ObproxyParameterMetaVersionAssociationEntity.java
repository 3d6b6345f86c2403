/*
 * Maps one row per obproxy version, listing the ids of the parameter metadata rows that version
 * uses; several versions can list the same metadata row.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The parameter metadata rows of one full obproxy version.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "obproxy_parameter_meta_version_association")
public class ObproxyParameterMetaVersionAssociationEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique, so a lookup by version string finds at most one row.
     */
    @Column(unique = true)
    private String version;

    /**
     * Ids are kept as strings that StringListConverter joins with commas; an empty column reads
     * back as an empty list.
     */
    @Column(length = 65535)
    @Convert(converter = StringListConverter.class)
    private List<String> parameterMetaIdList;
}
