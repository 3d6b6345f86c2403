/*
 * Maps an obproxy cluster to a set of task names chosen by the cluster's current status, for a
 * task-instance tag query. Each rule pairs one status with a task-name list and, once selected,
 * tags the query with the cluster id. Rules are built fluently as when(status).then(tasks...) and
 * the finished array is handed to the rule-based parent constructor.
 */
package com.veldevel.ocp.obproxyops.internal;

import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.CREATING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.DELETING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.OPERATING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.RESTARTING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.STARTING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.STOPPING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus.UPGRADING;
import static com.veldevel.ocp.obproxyops.internal.ObproxyClusterTaskQueryMapper.ObproxyClusterTaskRule.when;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.ADD_OBPROXY_SERVER;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.CREATE_OBPROXY_CLUSTER;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.DELETE_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.DELETE_OBPROXY_CLUSTER;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.HOT_RESTART_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.MOVEOUT_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.REFRESH_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.RESTART_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.START_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.STOP_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.TAKEOVER_OBPROXY;
import static com.veldevel.ocp.obproxyops.internal.ObproxyOperationTaskName.UPGRADE_OBPROXY;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterStatus;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import lombok.Value;

class ObproxyClusterTaskQueryMapper extends RuleBasedTaskQueryMapper<ObproxyCluster> {

    @Value
    @Builder
    static final class ObproxyClusterTaskRule implements RuleBasedTaskQueryMapper.TaskQueryMapRule<ObproxyCluster> {

        private final ObproxyClusterStatus status;
        private final List<String> taskList;

        /**
         * Starts a rule by fixing its status; the chain has to end with then(), which sets the
         * tasks and builds the rule.
         */
        public static ObproxyClusterTaskRuleBuilder when(ObproxyClusterStatus status) {
            return builder().status(status);
        }

        @Override
        public boolean matches(ObproxyCluster obproxyCluster) {
            // Identity comparison is enough for enum constants; a cluster whose status is null or
            // absent from RULES matches no rule here.
            return obproxyCluster.getClusterStatus() == status;
        }

        /**
         * Exposes the task list under this name; the list is the fixed-size one created in then().
         */
        public List<String> getTaskNameList() {
            return taskList;
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder,
                ObproxyCluster obproxyCluster) {
            // Narrows the query to this cluster by its id; the status takes no part in the query
            // parameters.
            builder.obproxyClusterId(obproxyCluster.getId());
        }

        public static class ObproxyClusterTaskRuleBuilder {

            /**
             * Arrays.asList wraps the varargs array, so the list has a fixed size; for example,
             * when(STARTING).then(START_OBPROXY) gives a one-element list and returns the finished
             * rule.
             */
            public ObproxyClusterTaskRule then(String... tasks) {
                this.taskList = Arrays.asList(tasks);
                return this.build();
            }

        }
    }

    /**
     * Each status appears in exactly one rule, so at most one rule matches a given cluster.
     * RESTARTING covers both the plain and the hot restart task, while OPERATING lists eleven
     * tasks: every imported task name except CREATE_OBPROXY_CLUSTER.
     */
    private static final ObproxyClusterTaskRule[] RULES = new ObproxyClusterTaskRule[] {
            when(CREATING).then(CREATE_OBPROXY_CLUSTER),
            when(RESTARTING).then(RESTART_OBPROXY, HOT_RESTART_OBPROXY),
            when(STARTING).then(START_OBPROXY),
            when(STOPPING).then(STOP_OBPROXY),
            when(UPGRADING).then(UPGRADE_OBPROXY),
            when(DELETING).then(DELETE_OBPROXY_CLUSTER),
            when(OPERATING).then(
                    ADD_OBPROXY_SERVER,
                    RESTART_OBPROXY,
                    HOT_RESTART_OBPROXY,
                    START_OBPROXY,
                    STOP_OBPROXY,
                    UPGRADE_OBPROXY,
                    REFRESH_OBPROXY,
                    DELETE_OBPROXY,
                    TAKEOVER_OBPROXY,
                    DELETE_OBPROXY_CLUSTER,
                    MOVEOUT_OBPROXY)
    };

    public ObproxyClusterTaskQueryMapper() {
        // Passes the rules in declaration order as a list view over the shared static array.
        super(Arrays.asList(RULES));
    }
}
