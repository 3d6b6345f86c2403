package com.veldevel.ocp.common.pagination;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One page of a list and the size of the whole list.
 */
@Data
@AllArgsConstructor
public class PaginatedResult<T> {

    private List<T> list;

    /**
     * The size of the whole list, not of this page.
     */
    private long totalElements;
}
