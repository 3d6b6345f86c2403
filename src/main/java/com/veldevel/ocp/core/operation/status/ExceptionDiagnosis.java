package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Builder;
import lombok.Value;

/**
 * The known cause of an exception, with the message keys that explain it to a user.
 */
public interface ExceptionDiagnosis {

    String getType();

    ErrorCodes getErrorCode();

    Object[] getArgs();

    ExceptionDiagnosisMessage getDiagnosisMessage();

    /**
     * i18n keys of the reason and of the action to take, with the reason's arguments.
     */
    @Value
    @Builder
    class ExceptionDiagnosisMessage {

        String reasonKey;

        String actionKey;

        Object[] reasonArgs;
    }
}
