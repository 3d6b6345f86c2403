package com.veldevel.ocp.obproxyops.model;

import lombok.Data;

/**
 * What the analyser is asked about an obproxy cluster's status: the user's question and the status facts.
 */
@Data
public class ObProxyStatusPromptPayload {

    private final String content;
    private String obproxyClusterName;
    private String obproxyClusterVersion;
    private String currentStatus;
    private String exceptionType;
    private String reason;
    private String solution;
    private String diagnosisMessage;
}
