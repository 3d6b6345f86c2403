/*
 * Collects what the checks found on one host before its running obproxy is taken over: its
 * location, process count, ports, version and work mode, the parameters that differ from the
 * cluster's, and the OB clusters it links. Each failed check becomes an ErrorMessage that pairs a
 * FailedCause with the text built from that cause's template.
 */
package com.veldevel.ocp.obproxyops.model;

import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the checks found on a host whose running obproxy is to be taken over; passed turns false
 * at the first failed check, and each failure adds an error message.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyHostPrecheckInfo {

    private Long hostId;
    private String idc;
    private String hostType;
    private String ip;
    private Integer sqlPort;
    private Integer obproxyCount;
    /**
     * Lombok gives it false with every constructor and with the builder, so a host that passes
     * must have it set to true explicitly.
     */
    private boolean passed;
    private boolean needRestart;
    /**
     * One entry per parameter whose host value differs from the cluster's value.
     */
    private List<ParameterDiff> parameterDiffs;
    private List<ErrorMessage> errorMessages;
    private Integer exporterPort;
    private Integer rpcPort;
    private String obproxyVersion;
    private ObproxyWorkMode workMode;
    private List<ObproxyLinkedObCluster> obLinks;

    /**
     * One failed check.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ErrorMessage {

        private String message;
        /**
         * The cause whose template produced message, so callers can tell failures apart without
         * parsing the text.
         */
        private FailedCause failedCause;
    }

    /**
     * A parameter whose value on the host differs from the cluster's.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParameterDiff {

        private String parameterName;
        private String obproxyParameterValue;
        private String obproxyClusterParameterValue;
        private String description;
        private boolean needRestart;
    }

    /**
     * Why a check failed, with an English message template that getMessage fills with its arguments.
     */
    @AllArgsConstructor
    public enum FailedCause {

        EXCEPTION("Precheck failed: %s"),
        PROXY_CANNOT_CONNECT("Cannot connect to the obproxy with the given root@proxysys password"),
        /**
         * Takes one integer argument, because passing a String for %d makes String.format throw
         * IllegalFormatConversionException.
         */
        WRONG_PROXY_PROCESS_COUNT("Expected exactly one obproxy process on the host, found %d"),
        OBPROXY_VERSION_NOT_SUPPORT("Obproxy version %s is not supported"),
        /**
         * Takes two arguments in order: the host's obproxy version, then the cluster's.
         */
        OBPROXY_VERSION_MIXED("Obproxy version %s cannot join a cluster of version %s across the 4.0.0 boundary"),
        OBPROXY_VERSION_NOT_MATCH("Obproxy version %s does not support OB cluster version %s"),
        WORK_MODE_NOT_MATCHED("Obproxy work mode %s does not match the cluster work mode %s"),
        OBPROXY_RS_LIST_OB_LINKS_NOT_MATCHED("The OB clusters in the obproxy rootservice list do not match the "
                + "OB clusters linked to the obproxy cluster"),
        OB_LINKS_NOT_MATCHED("The obproxy links OB clusters that are not managed here"),
        OB_LINKS_HAS_META_CLUSTER("The obproxy links the metadata OB cluster"),
        OBPROXY_CLUSTER_PROXYRO_PASSWORD_INVALID("The proxyro password of the obproxy cluster cannot connect to "
                + "every linked OB cluster"),
        OBPROXY_PROXYRO_PASSWORD_NOT_MATCH("The proxyro password of the obproxy does not match the obproxy "
                + "cluster's"),
        OBPROXY_RS_LIST_FILE_NOT_EXISTS("The rootservice list file of the obproxy does not exist"),
        OBPROXY_HOST_NOT_AUTHORIZED("The current user may not access the host"),
        OBPROXY_VERSION_NOT_SUPPORT_CUSTOM_PROXYSYS_PASSWORD("Obproxy before 3.1.0 does not support a "
                + "root@proxysys password other than the default one");

        private final String message;

        /**
         * Fills the template with String.format, which throws MissingFormatArgumentException when
         * there are fewer arguments than placeholders and ignores extra ones, so causes without
         * placeholders return their text unchanged; for example,
         * WRONG_PROXY_PROCESS_COUNT.getMessage(2) gives "Expected exactly one obproxy process on
         * the host, found 2".
         */
        public String getMessage(Object... args) {
            return String.format(message, args);
        }
    }
}
