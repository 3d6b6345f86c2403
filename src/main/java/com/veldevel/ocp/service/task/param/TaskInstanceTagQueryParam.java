package com.veldevel.ocp.service.task.param;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Tasks with one of the names, tagged with the obproxy server, or else with the obproxy cluster.
 */
@Getter
@Builder
public class TaskInstanceTagQueryParam {

    private final List<String> taskNames;
    private final Long obproxyClusterId;
    /**
     * When set, it takes the place of obproxyClusterId in the query.
     */
    private final Long obproxyServerId;
}
