package com.veldevel.ocp.service.task;

import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.engine.repository.TaskInstanceRepository;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads task instances back.
 */
@Service
public class TaskService {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    /**
     * Tasks in the status with one of the param's names, tagged with its obproxy server when it
     * names one, else with its obproxy cluster.
     */
    public List<TaskInstance> findTasks(TaskInstanceTagQueryParam param, TaskStatus status) {
        // A server id takes precedence: when both ids are set, the cluster id is ignored. When
        // neither is set, the tag id is null.
        boolean byServer = param.getObproxyServerId() != null;
        return taskInstanceRepository.findByStatusAndNamesAndTag(status, param.getTaskNames(),
                byServer ? TaskObjectType.OBPROXY_SERVER : TaskObjectType.OBPROXY_CLUSTER,
                byServer ? param.getObproxyServerId() : param.getObproxyClusterId());
    }
}
