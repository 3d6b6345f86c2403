package com.veldevel.ocp.core.configurl.model;

import com.veldevel.ocp.core.model.ob.RootServer;

import java.util.List;

import lombok.Data;

/**
 * The root servers of an OB cluster.
 */
@Data
public class RootServerInfo {

    /**
     * May be null: RootServerInfoV2 sets it to null for missing or invalid JSON.
     */
    private List<RootServer> rsList;
}
