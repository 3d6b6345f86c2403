package com.veldevel.ocp.core.operation.status.model;

import lombok.Builder;
import lombok.Data;

/**
 * Why an object is in a bad status and what to do about it, with the diagnosis that found it.
 */
@Data
@Builder
public class StatusAnalysis {

    private String reason;
    private String action;
    private String diagnosisType;
    private Object diagnosisContent;
}
