/*
 * Converts between YAML text and Java objects through one shared mapper built by JacksonFactory,
 * so unknown keys are ignored and dates are written as text.
 */
package com.veldevel.ocp.common.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JacksonFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Reads and writes YAML documents.
 */
public class YamlFileUtils {

    private static final ObjectMapper MAPPER = JacksonFactory.yamlMapper();

    /**
     * Reads a file holding a YAML list of the given type.
     */
    public static <T> List<T> fromYamlFileToList(File file, Class<T> elementType) throws IOException {
        // The element type is passed explicitly because List<T> is erased at runtime; without it,
        // the elements would come back as maps.
        return MAPPER.readValue(file, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
    }

    public static <T> T fromYamlFile(InputStream inputStream, Class<T> type) throws IOException {
        return MAPPER.readValue(inputStream, type);
    }

    public static String toYaml(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
