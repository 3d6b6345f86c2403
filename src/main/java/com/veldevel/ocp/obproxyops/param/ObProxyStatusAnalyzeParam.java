package com.veldevel.ocp.obproxyops.param;

import lombok.Data;

/**
 * The user's question about an obproxy cluster's status.
 */
@Data
public class ObProxyStatusAnalyzeParam {

    /**
     * Free text from the user, with no length or format check here.
     */
    private String content;
}
