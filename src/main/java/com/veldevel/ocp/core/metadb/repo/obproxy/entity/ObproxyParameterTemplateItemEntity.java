/*
 * Maps one name and value pair of a template; as the owning side of the link, its template field
 * decides the foreign key.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One parameter value of a parameter template.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "obproxy_parameter_template_item")
public class ObproxyParameterTemplateItemEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Allows up to 4096 characters, the same length as stored parameter values.
     */
    @Column(length = 4096)
    private String value;

    /**
     * Must point to the template whose items list holds it; once the item leaves that list, orphan
     * removal deletes it.
     */
    @ManyToOne
    private ObproxyParameterTemplateEntity template;
}
