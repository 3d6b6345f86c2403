/*
 * Wraps one shared JSON mapper so callers convert without handling checked exceptions. A write
 * failure throws IllegalArgumentException, while a read logs a warning and returns null. A null
 * result from a read can therefore mean null input, the JSON literal null, or text that could not
 * be parsed or mapped.
 */
package com.veldevel.ocp.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * JSON conversion without checked exceptions; a null input gives a null result, and so does text
 * that is not valid JSON.
 */
@Slf4j
public class JsonUtils {

    private static final ObjectMapper MAPPER = JacksonFactory.jsonMapper();

    public static String toJsonString(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot write json", e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            // Only the parser's own message is logged, not the input, so the log shows why parsing
            // failed but not the text itself.
            log.warn("Cannot parse json: {}", e.getOriginalMessage());
            return null;
        }
    }

    public static <T> List<T> fromJsonList(String json, Class<T> elementType) {
        if (json == null) {
            return null;
        }
        try {
            // The collection type carries the element class past erasure; an empty JSON array
            // gives an empty list, not null.
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, elementType));
        } catch (JsonProcessingException e) {
            log.warn("Cannot parse json list: {}", e.getOriginalMessage());
            return null;
        }
    }
}
