package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Result of validating credentials; 0 failures means every login worked.
 */
@Data
@AllArgsConstructor
public class ValidationResult {

    private int numberOfFailure;
}
