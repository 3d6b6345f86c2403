package com.veldevel.ocp.obproxyops.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One recorded change of a cluster parameter.
 */
@Data
public class ObproxyClusterParameterChange {

    private String name;
    private String previousValue;
    private String newValue;
    /**
     * OffsetDateTime keeps the zone offset of the change.
     */
    private OffsetDateTime modifyTime;
    /**
     * Only the user's id and name, not the full user.
     */
    private ChangeUserSummary operator;

    /**
     * The user who made the change.
     */
    @Data
    public static class ChangeUserSummary {

        private Long id;
        private String username;
    }
}
