package com.veldevel.ocp.core.operation.status;

import java.util.Optional;

/**
 * Recognises one kind of failure in an exception's cause chain.
 */
public interface ExceptionDiagnoser {

    Class<? extends Exception> getMainExceptionClass();

    /**
     * The diagnosis, or empty when the exception is not of this diagnoser's kind.
     */
    Optional<? extends ExceptionDiagnosis> diagnose(Throwable exception);
}
