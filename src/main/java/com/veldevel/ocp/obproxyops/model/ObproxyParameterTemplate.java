/*
 * Holds a template's parameters, each pairing a parameter definition with the value the template
 * gives it, plus who created and last updated the template and when.
 */
package com.veldevel.ocp.obproxyops.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A named set of parameter values to apply to obproxy clusters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyParameterTemplate {

    private Long id;
    private String name;
    private String description;
    private List<ParameterInfoWithValue> parameters;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private String createUser;
    private String updateUser;
    /**
     * Boxed, so it can be null when unset, not just false.
     */
    private Boolean builtIn;
}
