package com.veldevel.ocp.core.property;

import java.util.Set;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Typed settings of the obproxy module, from application.properties.
 */
@Getter
@Component
public class PropertyManager {

    @Value("${ocp.obproxy.check.pool-size}")
    private int obproxyCheckPoolSize;

    @Value("${ocp.obproxy.query-with-ob-connections}")
    private Boolean queryWithObConnections;

    @Value("${ocp.obproxy.proxy-id.max-value}")
    private Integer obproxyIdMaxValue;

    @Value("${ocp.obproxy.parameter.readonly-names}")
    private Set<String> obproxyReadOnlyParameterNames;

    @Value("${ocp.obproxy.prohibit-ob-sharding-operation}")
    private boolean obproxyProhibitObShardingOperation;

    /**
     * Key the certificate files are encrypted with, itself encoded with Encryptors.caesarBase64.
     */
    @Value("${ocp.certificate.encrypt-secret-key}")
    private String certificateEncryptSecretKey;

    @Value("${ocp.obproxy.readonly.default-username}")
    private String obProxyReadonlyDefaultUsername;

    /**
     * Encrypted with Encryptors.ocpLegacy.
     */
    @Value("${ocp.obproxy.readonly.default-password}")
    private String obProxyReadonlyDefaultPassword;

    /**
     * Encrypted with Encryptors.ocpLegacy.
     */
    @Value("${ocp.obproxy.root.default-password}")
    private String odpRootDefaultPassword;
}
