package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * Filters templates by a part of their name; no filter when blank.
 */
@Data
public class QueryObproxyParameterTemplateRequest {

    /**
     * Matched against part of the name.
     */
    private String nameLike;
}
