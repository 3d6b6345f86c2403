package com.veldevel.ocp.core.operation.status;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What was seen when a status changed, recorded with the transition.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Observation {

    private String content;
}
