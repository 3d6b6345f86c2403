/*
 * Turns an exception chain that contains an OdpConnectFailedException into a structured
 * connect-failure diagnosis. diagnose walks the cause chain to the first such exception, takes its
 * connection properties, and classifies the message of its root cause. When the message matches no
 * known phrase, no diagnosis is returned. A ConnectObproxyConnectDiagnosis carries the address,
 * port, raw message and Reason, and derives its message keys and arguments from the Reason.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpConnectFailedException;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class ObproxyServerConnectDiagnoser implements ExceptionDiagnoser {

    /**
     * Every Reason builds its message keys from this prefix, so changing it moves all reason and
     * action keys together.
     */
    private static final String KEY_PREFIX = "ocp.ops.status-analysis.exception.obproxy-connect-failed";

    @Override
    public Class<? extends Exception> getMainExceptionClass() {
        return OdpConnectFailedException.class;
    }

    @Override
    public Optional<ObproxyConnectDiagnosis> diagnose(Throwable exception) {
        Validate.notNull(exception, "exception is null");

        Optional<OdpConnectFailedException> mainException = findMainException(exception);
        return mainException.flatMap(ObproxyServerConnectDiagnoser::diagnoseMain);
    }

    /**
     * The search starts with the given throwable itself, then follows getCause, and stops at the
     * first match, which is the outermost one.
     */
    private static Optional<OdpConnectFailedException> findMainException(Throwable e) {
        while (e != null) {
            if (e instanceof OdpConnectFailedException) {
                return Optional.of((OdpConnectFailedException) e);
            }
            e = e.getCause();
        }
        return Optional.empty();
    }

    private static Optional<ObproxyConnectDiagnosis> diagnoseMain(OdpConnectFailedException mainException) {
        ObproxyConnectDiagnosis.ObproxyConnectDiagnosisBuilder builder = ObproxyConnectDiagnosis.builder();
        builder.connectInfo(ConnectInfo.fromConnectProperties(mainException.getConnectProperties()));
        // The classifying text comes from the deepest cause, not from the connect exception,
        // because the low-level socket message carries the phrases checked below.
        Throwable rootCause = ExceptionUtils.getRootCause(mainException);
        String msg = rootCause.getMessage();
        builder.errorMessage(msg);
        // The connect info and message are set first, but build only runs when a reason is found,
        // so every diagnosis returned here has a non-null reason.
        return findReason(msg).map(reason -> builder.reason(reason).build());
    }

    /**
     * Matching is a case-sensitive substring test, and the first match wins, so a message
     * containing both phrases yields NO_SERVER.
     */
    private static Optional<Reason> findReason(String exceptionMessage) {
        if (StringUtils.isEmpty(exceptionMessage)) {
            return Optional.empty();
        }
        if (exceptionMessage.contains("Connection refused")) {
            return Optional.of(Reason.NO_SERVER);
        } else if (exceptionMessage.contains("connect timed out")) {
            return Optional.of(Reason.NO_NETWORK);
        }
        return Optional.empty();
    }

    @Value
    @Builder
    public static class ObproxyConnectDiagnosis implements ExceptionDiagnosis {

        ConnectInfo connectInfo;
        String errorMessage;
        Reason reason;

        @Override
        public String getType() {
            return "OBPROXY_SERVER_CONNECT_FAILED";
        }

        @Override
        public ErrorCodes getErrorCode() {
            return ErrorCodes.OBPROXY_CONNECTION_ERROR;
        }

        @Override
        public Object[] getArgs() {
            return new Object[] {String.format("%s:%d", connectInfo.getAddress(), connectInfo.getPort())};
        }

        @Override
        public ExceptionDiagnosisMessage getDiagnosisMessage() {
            ExceptionDiagnosisMessage.ExceptionDiagnosisMessageBuilder builder = ExceptionDiagnosisMessage.builder();
            builder.reasonKey(reason.getReasonKey());
            builder.actionKey(reason.getActionKey());
            // Only NO_SERVER gets address and port as reason arguments; NO_NETWORK has keys but no
            // reason arguments.
            if (reason == Reason.NO_SERVER) {
                builder.reasonArgs(new Object[] {connectInfo.getAddress(), connectInfo.getPort()});
            }
            return builder.build();
        }
    }

    @Value
    @Builder
    public static class ConnectInfo {

        String address;
        Integer port;

        /**
         * Copies just the address and port from the connect properties; nothing else from them is
         * kept.
         */
        public static ConnectInfo fromConnectProperties(ConnectProperties connectProperties) {
            return builder()
                    .address(connectProperties.getAddress())
                    .port(connectProperties.getPort())
                    .build();
        }

    }

    @Getter
    public enum Reason {

        NO_SERVER("no-server"),
        NO_NETWORK("no-network"),
        ;

        private final String reasonKey;
        private final String actionKey;

        /**
         * For NO_SERVER this gives KEY_PREFIX + ".no-server.reason" and KEY_PREFIX +
         * ".no-server.action".
         */
        Reason(String key) {
            this.reasonKey = KEY_PREFIX + "." + key + ".reason";
            this.actionKey = KEY_PREFIX + "." + key + ".action";
        }
    }

}
