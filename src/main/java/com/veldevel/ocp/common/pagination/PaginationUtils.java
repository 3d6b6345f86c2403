package com.veldevel.ocp.common.pagination;

import java.util.Collections;
import java.util.List;

/**
 * Pages lists held in memory.
 */
public class PaginationUtils {

    /**
     * The page {@code pageNo} (from 0) of {@code pageSize} elements; a page past the end is empty.
     */
    public static <T> PaginatedResult<T> paging(List<T> all, Integer pageNo, Integer pageSize) {
        // The long product keeps a large pageNo from overflowing int. pageNo 2, pageSize 10 gives
        // elements 20 to 29.
        long from = (long) pageNo * pageSize;
        if (from >= all.size()) {
            return new PaginatedResult<>(Collections.emptyList(), all.size());
        }
        int to = (int) Math.min(all.size(), from + pageSize);
        // subList is a view of the input, so later changes to the input show up in the page.
        return new PaginatedResult<>(all.subList((int) from, to), all.size());
    }
}
