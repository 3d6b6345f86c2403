package com.veldevel.ocp.core.model.credential;

import lombok.Data;

/**
 * A stored credential.
 */
@Data
public class Credential {

    private Long id;
}
