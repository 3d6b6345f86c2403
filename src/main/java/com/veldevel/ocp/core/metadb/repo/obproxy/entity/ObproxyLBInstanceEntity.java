/*
 * JPA entity mapping a load-balancer instance to the obproxy cluster it fronts by plain id
 * columns, with a Lombok builder.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A load-balancer instance that fronts an obproxy cluster.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "obproxy_lb_instance")
public class ObproxyLBInstanceEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Id of the load-balancer instance itself, separate from this row's generated id.
     */
    private Long lbInstanceId;

    /**
     * A plain id, not a relation, so removing the cluster does not remove this row.
     */
    private Long obproxyClusterId;

    private String domainName;

    private String description;
}
