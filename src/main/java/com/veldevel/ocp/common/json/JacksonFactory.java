/*
 * Creates JSON and YAML object mappers that share one configuration. java.time support is
 * registered, unknown properties in input are skipped instead of failing, and dates are written as
 * ISO text rather than numeric timestamps.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Builds the server's object mappers; every call gives a new mapper, so a caller may reconfigure
 * it.
 */
public class JacksonFactory {

    public static ObjectMapper jsonMapper() {
        return configure(new ObjectMapper());
    }

    public static ObjectMapper yamlMapper() {
        return configure(new ObjectMapper(new YAMLFactory()));
    }

    private static ObjectMapper configure(ObjectMapper mapper) {
        // registerModule and disable return the same mapper, so the chain configures the argument
        // and returns it.
        return mapper.registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }
}
