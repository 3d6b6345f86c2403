package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a template node by node; every method returns this builder.
 */
public class TemplateBuilder {

    private String name;
    private final List<Template.Node> nodes = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder addNode(Subtask subtask) {
        // Same as andThen(subtask): the node has no parallel key and runs once.
        return andThen(subtask, null);
    }

    public TemplateBuilder andThen(Subtask subtask) {
        return andThen(subtask, null);
    }

    /**
     * Adds a node that runs once per element of the list stored under {@code listKey}, each run
     * seeing its element as the parallel value of that key.
     */
    public TemplateBuilder andThen(Subtask subtask, ContextKey listKey) {
        nodes.add(new Template.Node(subtask, listKey));
        return this;
    }

    public Template build() {
        // Copies the node list so later addNode or andThen calls leave this template unchanged.
        // The name stays null if name() was never called.
        return new Template(name, new ArrayList<>(nodes));
    }
}
