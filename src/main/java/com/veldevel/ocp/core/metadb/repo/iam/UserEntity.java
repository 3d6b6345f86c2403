/*
 * JPA entity for the iam_user table.
 */
package com.veldevel.ocp.core.metadb.repo.iam;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A user of the server.
 */
@Getter
@Setter
@Entity
@Table(name = "iam_user")
public class UserEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * unique=true adds a unique constraint when the schema is generated from the mapping, so
     * findByUsername matches at most one row there.
     */
    @Column(unique = true)
    private String username;
}
