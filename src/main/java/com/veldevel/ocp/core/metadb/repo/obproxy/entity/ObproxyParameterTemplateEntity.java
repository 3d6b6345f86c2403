/*
 * Maps a parameter template that owns its items: saving or deleting the template cascades to them,
 * and an item removed from the list is deleted as an orphan. Items load eagerly with the template,
 * and creator and modifier point to user rows.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A named set of parameter values; a built-in template stores i18n keys as its name and description.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "obproxy_parameter_template")
public class ObproxyParameterTemplateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    /**
     * Builder.Default makes builder-made templates start as false; without it the builder would
     * leave the field null.
     */
    @Builder.Default
    private Boolean builtIn = false;

    /**
     * The item side owns the link through its template field, so an item added here also needs
     * setTemplate, or its foreign key stays null on save. Builder.Default gives builder-made
     * templates an empty mutable list instead of null.
     */
    @Builder.Default
    @OneToMany(mappedBy = "template", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private List<ObproxyParameterTemplateItemEntity> items = new ArrayList<>();

    @ManyToOne
    private UserEntity creator;

    @ManyToOne
    private UserEntity modifier;

    /**
     * Hibernate sets this once on insert, while updateTime changes on every update.
     */
    @CreationTimestamp
    private OffsetDateTime createTime;

    @UpdateTimestamp
    private OffsetDateTime updateTime;
}
