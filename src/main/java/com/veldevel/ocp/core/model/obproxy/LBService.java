package com.veldevel.ocp.core.model.obproxy;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A load-balancer service as the API shows it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LBService {

    public Long id;
    private Map config;
    private String serviceFactoryName;
    private String errorCode;
    private String errorMessage;
}
