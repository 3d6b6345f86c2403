package com.veldevel.ocp.core.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Number of servers of a cluster in one IDC.
 */
@Data
@AllArgsConstructor
public class IdcStatInfo {

    private String idcName;
    private Integer count;
}
