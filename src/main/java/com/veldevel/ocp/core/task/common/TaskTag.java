package com.veldevel.ocp.core.task.common;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object a task operates on; task finders look tasks up by these tags.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Embeddable
public class TaskTag {

    @Enumerated(EnumType.STRING)
    private TaskObjectType objectType;
    private Long objectId;
}
