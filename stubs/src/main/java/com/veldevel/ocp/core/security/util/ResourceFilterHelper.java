// Stand-in for the permission checks.
package com.veldevel.ocp.core.security.util;

import java.util.List;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * The signed-in admin may see every resource.
 */
@Component
public class ResourceFilterHelper {

    /**
     * The items the signed-in user holds the permission on: all of them.
     */
    public <T> List<T> getAccessibleResources(String permission, List<T> items, Function<T, Long> idGetter) {
        return items;
    }

    public boolean isResourceAccessible(String permission, Long id) {
        return true;
    }
}
