/*
 * Maps one tag as a key and value pair.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A key-value tag.
 */
@Getter
@Setter
@Entity
@Table(name = "tag")
public class TagEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The column names avoid key and value, which are reserved words in some SQL dialects.
     */
    @Column(name = "tag_key")
    private String key;

    @Column(name = "tag_value")
    private String value;
}
