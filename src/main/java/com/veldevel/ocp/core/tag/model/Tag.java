package com.veldevel.ocp.core.tag.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A key-value tag that resources can carry.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Tag {

    private Long id;
    private String key;
    private String value;
}
