package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * A link from an obproxy cluster to an OB cluster it serves, with the user the proxy connects as.
 */
@Getter
@Setter
@Entity
@Table(name = "obproxy_ob_link")
public class ObLinkEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ObproxyClusterEntity obproxyCluster;

    private String obClusterName;

    private Long obClusterId;

    private String username;

    /**
     * "obClusterName:obClusterId".
     */
    public String getObIdentifier() {
        // Same format as McObLink.getObIdentifier, so the two can be compared as strings. A null
        // part prints as "null".
        return obClusterName + ":" + obClusterId;
    }

    @Override
    public String toString() {
        // Leaves out obproxyCluster, so printing a link never prints the cluster and its other
        // links.
        return "ObLinkEntity(" + getObIdentifier() + ")";
    }
}
