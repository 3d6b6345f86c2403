/*
 * Holds one login to try: the kind of target, and the cluster, tenant, user and password to
 * connect with.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Data;

/**
 * A login to try.
 */
@Data
public class ValidateCredentialParam {

    private AccessTargetType targetType;
    private ObJdbcCredentialProperty obJdbcCredentialProperty;
}
