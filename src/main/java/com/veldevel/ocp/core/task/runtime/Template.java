package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Value;

/**
 * A named, ordered list of nodes built by {@link TemplateBuilder}; the name becomes the task name.
 */
@Getter
@AllArgsConstructor
public class Template {

    private final String name;
    /**
     * The builder hands over a copy, so nodes added to the builder later do not change this list.
     */
    private final List<Node> nodes;

    /**
     * A subtask and the context list it fans out over, or a null key when it runs once.
     */
    @Value
    public static class Node {
        Subtask subtask;
        ContextKey parallelKey;
    }
}
