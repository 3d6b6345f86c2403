package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Data;

/**
 * A credential to store; with validate set, the login is tried before it is stored.
 */
@Data
public class CreateCredentialParam {

    /**
     * The kind of target the login belongs to; searches match on it together with name.
     */
    private AccessTargetType targetType;
    private String name;
    private String description;
    /**
     * When false, the login is stored without being tried.
     */
    private boolean validate;
    private ObJdbcCredentialProperty obJdbcCredentialProperty;
}
