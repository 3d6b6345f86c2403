/*
 * Converts List<String> attributes to one comma-joined column and back.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stores a list of strings as one comma-separated column.
 */
@Converter
public class StringListConverter implements AttributeConverter<List<String>, String> {

    @Override
    public String convertToDatabaseColumn(List<String> list) {
        // Null stays null, ["3","7"] becomes "3,7", and an empty list becomes "".
        return list == null ? null : String.join(",", list);
    }

    @Override
    public List<String> convertToEntityAttribute(String column) {
        // Null or "" reads back as an empty list rather than [""]; "3,7" splits into ["3","7"].
        return column == null || column.isEmpty() ? new ArrayList<>()
                : Arrays.stream(column.split(",")).collect(Collectors.toList());
    }
}
