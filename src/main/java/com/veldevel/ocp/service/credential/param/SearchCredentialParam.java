package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Finds the credentials of one target: its type and its cluster name.
 */
@Data
@AllArgsConstructor
public class SearchCredentialParam {

    private AccessTargetType targetType;
    /**
     * For OB_PROXY this is the obproxy cluster name, as odp shows; with targetType it selects one
     * target.
     */
    private String name;

    /**
     * The credentials of an obproxy cluster.
     */
    public static SearchCredentialParam odp(String obproxyClusterName) {
        return new SearchCredentialParam(AccessTargetType.OB_PROXY, obproxyClusterName);
    }
}
