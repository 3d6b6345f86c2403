package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Builds one query for every rule that matches the entity, not only the first one.
 */
public class RuleBasedTaskQueryMapper<T> implements TaskQueryMapper<T> {

    private final List<? extends TaskQueryMapRule<T>> rules;

    public RuleBasedTaskQueryMapper(List<? extends TaskQueryMapRule<T>> rules) {
        this.rules = rules;
    }

    @Override
    public List<TaskInstanceTagQueryParam> toQueryParams(T entity) {
        // Keeps the order of the rules. No matching rule gives an empty list, so no task is found.
        return rules.stream().filter(rule -> rule.matches(entity)).map(rule -> {
            TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder =
                    TaskInstanceTagQueryParam.builder().taskNames(rule.getTaskNameList());
            // A rule that sets neither id leaves both ids null, and the query then uses a null
            // cluster id.
            rule.buildParam(builder, entity);
            return builder.build();
        }).collect(Collectors.toList());
    }

    public interface TaskQueryMapRule<T> {

        boolean matches(T entity);

        /**
         * Adds the tag of the entity to the query; the task names are already set.
         */
        void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder, T entity);

        List<String> getTaskNameList();
    }
}
