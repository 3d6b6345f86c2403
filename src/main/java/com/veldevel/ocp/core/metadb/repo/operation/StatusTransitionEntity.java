package com.veldevel.ocp.core.metadb.repo.operation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * One status change of an object, with the exception behind it and its diagnosis, if any.
 */
@Getter
@Setter
@Entity
@Table(name = "ops_status_transition")
public class StatusTransitionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    private OpsObjectType objectType;

    /**
     * A cluster id or a server id, depending on objectType.
     */
    private Long objectId;

    /**
     * Kept as text, so one column can hold the statuses of both object kinds.
     */
    private String fromStatus;

    private String toStatus;

    @Column(length = 4096)
    private String exceptionMessage;

    @Column(length = 4096)
    private String observation;

    private String diagnosisType;

    /**
     * The diagnosis as JSON.
     */
    @Column(length = 4096)
    private String diagnosisContent;

    private String reasonKey;

    private String actionKey;

    /**
     * The reason's arguments as a JSON array.
     */
    @Column(length = 1024)
    private String reasonArgs;

    /**
     * Set once on insert. The repository finds the latest transition by id, not by this time.
     */
    @CreationTimestamp
    private OffsetDateTime createTime;
}
