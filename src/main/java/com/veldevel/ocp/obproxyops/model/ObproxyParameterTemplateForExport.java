package com.veldevel.ocp.obproxyops.model;

import java.util.List;

import lombok.Data;

/**
 * A parameter template as its exported YAML file holds it.
 */
@Data
public class ObproxyParameterTemplateForExport {

    private String name;
    private String description;
    /**
     * Holds only names and values, not the full parameter definitions.
     */
    private List<ObproxyParameter> parameters;

    /**
     * One parameter value of the template.
     */
    @Data
    public static class ObproxyParameter {

        private String name;
        private String value;
    }
}
