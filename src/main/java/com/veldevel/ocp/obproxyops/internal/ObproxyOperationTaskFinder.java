/*
 * Finds the operating task for an obproxy cluster or server. Each public overload passes its
 * entity, together with a query mapper built for that entity type, to the lookup inherited from
 * AbstractTaskFinder, which is constructed with the injected TaskService.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.query.AbstractTaskFinder;
import com.veldevel.ocp.service.task.query.TaskQueryMapper;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObproxyOperationTaskFinder extends AbstractTaskFinder {

    /**
     * The mappers are created inline, not injected, so each finder instance holds one cluster
     * mapper and one server mapper for its whole life.
     */
    private final TaskQueryMapper<ObproxyCluster> obproxyClusterTaskQueryMapper = new ObproxyClusterTaskQueryMapper();
    private final TaskQueryMapper<ObproxyServer> obproxyServerTaskQueryMapper = new ObproxyServerTaskQueryMapper();

    @Autowired
    public ObproxyOperationTaskFinder(TaskService taskService) {
        super(taskService);
    }

    /**
     * The mapper tells the shared lookup how to match tasks against a cluster.
     */
    public Optional<Long> findOperatingTask(ObproxyCluster cluster) {
        return findOperatingTask(cluster, obproxyClusterTaskQueryMapper);
    }

    /**
     * Same as the cluster overload, but tasks are matched through the server mapper.
     */
    public Optional<Long> findOperatingTask(ObproxyServer server) {
        return findOperatingTask(server, obproxyServerTaskQueryMapper);
    }

}
