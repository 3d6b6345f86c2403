package com.veldevel.ocp.service.credential.param;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Credentials to delete, by id.
 */
@Data
@Builder
public class DeleteCredentialParam {

    /**
     * The Lombok builder leaves this list null unless it is set.
     */
    private List<Long> credentialIdList;
}
