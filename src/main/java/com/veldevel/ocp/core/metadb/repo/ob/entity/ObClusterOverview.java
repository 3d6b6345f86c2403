package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The summary of an OB cluster that cluster lists show.
 */
@Getter
@AllArgsConstructor
public class ObClusterOverview {

    private final Long id;

    private final String name;

    private final Long obClusterId;

    private final String type;

    private final ObClusterStatus status;

    private final String obVersion;
}
