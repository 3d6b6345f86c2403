package com.veldevel.ocp.core.model.obproxy;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Result of checking links to OB clusters; successful when the failed list is empty.
 */
@Data
@Builder
public class CheckObLinkResult<T> {

    private Boolean successful;
    private List<T> successList;
    private List<T> failedList;
}
