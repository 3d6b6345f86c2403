package com.veldevel.ocp.core.configurl.event;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Tells every node to refresh its cache of the config-url data of these OB clusters after their
 * links changed.
 */
@Getter
public class RefreshClusterCacheEvent implements Serializable {

    private final List<String> obClusterNames;

    public RefreshClusterCacheEvent(String obClusterName) {
        this(Collections.singletonList(obClusterName));
    }

    public RefreshClusterCacheEvent(List<String> obClusterNames) {
        // The list is kept as passed, not copied, so changing it later changes the event.
        this.obClusterNames = obClusterNames;
    }
}
