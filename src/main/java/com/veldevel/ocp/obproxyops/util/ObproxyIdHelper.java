package com.veldevel.ocp.obproxyops.util;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import java.util.List;

/**
 * Assigns proxy ids to obproxy servers from this server's sequence.
 */
public interface ObproxyIdHelper {

    /**
     * Returns nothing, so ids are set on the given entities themselves.
     */
    void assignObproxyId(List<ObproxyServerEntity> obproxyServerList);
}
