package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A login to a tenant of an OB or obproxy cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcCredentialProperty {

    /**
     * The cluster and the tenant are each carried by both id and name; the builder leaves unset
     * ones null.
     */
    private Long clusterId;
    private String clusterName;
    private Long tenantId;
    private String tenantName;
    private String username;
    private String password;
}
