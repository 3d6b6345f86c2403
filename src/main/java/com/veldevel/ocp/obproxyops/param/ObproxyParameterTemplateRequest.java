package com.veldevel.ocp.obproxyops.param;

import java.util.List;

import lombok.Data;

/**
 * A parameter template to create or update.
 */
@Data
public class ObproxyParameterTemplateRequest {

    private String name;
    private String description;
    /**
     * Global values only, since these params carry no level fields.
     */
    private List<ObproxyParameterParam> parameters;
}
