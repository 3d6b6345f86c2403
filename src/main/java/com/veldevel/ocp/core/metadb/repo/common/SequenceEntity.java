package com.veldevel.ocp.core.metadb.repo.common;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named sequence and the value it hands out next.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ocp_sequence")
public class SequenceEntity {

    @Id
    private String name;

    /**
     * Primitive long: a new entity starts at 0, and a row with a null value cannot be loaded.
     */
    private long nextVal;
}
