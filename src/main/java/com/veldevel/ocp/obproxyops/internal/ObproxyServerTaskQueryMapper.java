/*
 * Decides which operation tasks to look up for an obproxy server based on its current status. Each
 * rule matches a server whose status equals the rule's status. It also lists task names and sets
 * one tag on the task query builder: the server id for server-level tasks, or the cluster id for
 * cluster-level tasks. Rules are built fluently, starting with `when(status)` and finished by
 * `then` or `thenClusterTask`. The whole rule table is handed to the rule-based base class at
 * construction.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder;
import com.veldevel.ocp.service.task.query.RuleBasedTaskQueryMapper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.Builder;
import lombok.Value;

class ObproxyServerTaskQueryMapper extends RuleBasedTaskQueryMapper<ObproxyServer> {

    @Value
    @Builder
    static class ObproxyServerTaskRule implements TaskQueryMapRule<ObproxyServer> {

        private ObproxyServerStatus status;
        private List<String> taskList;
        private BiConsumer<TaskInstanceTagQueryParamBuilder, ObproxyServer> paramBuilder;

        /**
         * Returns a builder that has only the status set. The rule is not complete until `then` or
         * `thenClusterTask` fills in the task list and parameter filler.
         */
        public static ObproxyServerTaskRuleBuilder when(ObproxyServerStatus status) {
            return ObproxyServerTaskRule.builder().status(status);
        }

        @Override
        public boolean matches(ObproxyServer obproxyServer) {
            // Enum identity comparison. Every rule in the table has a non-null status, so a server
            // whose status is null matches no rule.
            return obproxyServer.getStatus() == status;
        }

        public List<String> getTaskNameList() {
            return taskList;
        }

        @Override
        public void buildParam(TaskInstanceTagQueryParamBuilder builder, ObproxyServer obproxyServer) {
            paramBuilder.accept(builder, obproxyServer);
        }

        public static class ObproxyServerTaskRuleBuilder {

            /**
             * Writes directly into the Lombok builder's fields, then builds. The task list is a
             * fixed-size view over the varargs array. Tasks matched by this rule are tagged with
             * the server's own id.
             */
            public ObproxyServerTaskRule then(String... tasks) {
                taskList = Arrays.asList(tasks);
                paramBuilder = (builder, obproxyServer) -> builder.obproxyServerId(obproxyServer.getId());
                return build();
            }

            /**
             * Same as `then`, except the query is tagged with the server's cluster id. This is
             * used for tasks that run against the whole cluster rather than one server.
             */
            public ObproxyServerTaskRule thenClusterTask(String... tasks) {
                taskList = Arrays.asList(tasks);
                paramBuilder = (builder, obproxyServer) -> builder.obproxyClusterId(obproxyServer.getClusterId());
                return build();
            }
        }
    }

    /**
     * CREATING and DELETING each have two rules, one server-level and one cluster-level. A server
     * in either state therefore matches two entries, each with its own task names and tag.
     */
    private static final ObproxyServerTaskRule[] RULES = {
            ObproxyServerTaskRule.when(ObproxyServerStatus.CREATING).then(ObproxyOperationTaskName.ADD_OBPROXY_SERVER),
            ObproxyServerTaskRule.when(ObproxyServerStatus.CREATING)
                    .thenClusterTask(ObproxyOperationTaskName.CREATE_OBPROXY_CLUSTER),
            ObproxyServerTaskRule.when(ObproxyServerStatus.RESTARTING).then(ObproxyOperationTaskName.RESTART_OBPROXY,
                    ObproxyOperationTaskName.HOT_RESTART_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.STARTING).then(ObproxyOperationTaskName.START_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.STOPPING).then(ObproxyOperationTaskName.STOP_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.UPGRADING).then(ObproxyOperationTaskName.UPGRADE_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.REFRESHING).then(ObproxyOperationTaskName.REFRESH_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.DELETING).then(ObproxyOperationTaskName.DELETE_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.DELETING)
                    .thenClusterTask(ObproxyOperationTaskName.DELETE_OBPROXY_CLUSTER),
            ObproxyServerTaskRule.when(ObproxyServerStatus.TAKINGOVER).then(ObproxyOperationTaskName.TAKEOVER_OBPROXY),
            ObproxyServerTaskRule.when(ObproxyServerStatus.MOVINGOUT).then(ObproxyOperationTaskName.MOVEOUT_OBPROXY)
    };

    public ObproxyServerTaskQueryMapper() {
        super(Arrays.asList(RULES));
    }
}
