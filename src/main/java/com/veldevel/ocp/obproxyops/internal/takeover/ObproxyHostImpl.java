/*
 * Runs the registered checkers against one host and merges their findings into one
 * ObproxyHostPrecheckInfo. The result starts as passed, with empty diff and error lists, and each
 * checker changes it in place. The connection, process-count and standardization checks act as
 * gates: the first to return false ends the run. The other five run in a fixed order whatever
 * their results, and any exception ends the run with an EXCEPTION error added to the findings
 * gathered so far.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import com.veldevel.ocp.core.constant.obproxy.ObproxyCheckerType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class ObproxyHostImpl implements ObproxyHost {

    /**
     * The map is keyed by checker type, so registering a type again replaces the earlier checker.
     */
    private Map<ObproxyCheckerType, ObproxyChecker> checkers = new HashMap<>();

    private HostEntity host;

    private Integer sqlPort;

    private String passwd;

    public ObproxyHostImpl(HostEntity host, Integer sqlPort, String passwd) {
        this.host = host;
        this.sqlPort = sqlPort;
        this.passwd = passwd;
    }

    @Override
    public ObproxyHostPrecheckInfo getPreCheckInfo() {
        // This runs outside the try block, so a host with a null IDC or host type makes the method
        // throw instead of returning a failed result.
        ObproxyHostPrecheckInfo info = ObproxyHostPrecheckInfo.builder()
                .hostId(host.getId())
                .idc(host.getIdc()
                        .getName())
                .hostType(host.getHostType()
                        .getName())
                .ip(host.getInnerIpAddress())
                .obproxyCount(0)
                .sqlPort(sqlPort)
                .passed(true)
                .needRestart(false)
                .parameterDiffs(new ArrayList<>())
                .errorMessages(new ArrayList<>())
                .build();
        try {
            if (!checkers.get(ObproxyCheckerType.OBPROXY_CONNECTION_CHECKER).check(info)) {
                return info;
            }
            if (!checkers.get(ObproxyCheckerType.PROCESS_COUNT_CHECKER).check(info)) {
                return info;
            }
            if (!checkers.get(ObproxyCheckerType.STANDARDIZATION_CHECKER).check(info)) {
                return info;
            }
            // These results are ignored, because each checker records its own failures, so one
            // host can gather several errors.
            checkers.get(ObproxyCheckerType.WORK_MODE_CHECKER).check(info);
            checkers.get(ObproxyCheckerType.OB_LINK_CHECKER).check(info);
            checkers.get(ObproxyCheckerType.PARAMETER_CHECKER).check(info);
            checkers.get(ObproxyCheckerType.OBPROXY_HOST_AUTH_CHECKER).check(info);
            checkers.get(ObproxyCheckerType.OBPROXY_ENABLE_CUSTOM_PROXYSYS_PASSWORD_CHECKER).check(info);
        } catch (OcpException ocpException) {
            info.setPassed(false);
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .failedCause(ObproxyHostPrecheckInfo.FailedCause.EXCEPTION)
                            .message(getErrorMessage(ocpException))
                            .build()
            );
        } catch (Exception e) {
            info.setPassed(false);
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .failedCause(ObproxyHostPrecheckInfo.FailedCause.EXCEPTION)
                            .message(e.getMessage())
                            .build()
            );
            log.error("error occurs when obproxy preCheck", e);
        }
        return info;
    }

    public void registerChecker(ObproxyCheckerType checkerType, ObproxyChecker checker) {
        checkers.put(checkerType, checker);
    }

    /**
     * Looks up the I18nService bean again on every call.
     */
    private String getErrorMessage(OcpException ocpException) {
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        return i18nService.getLocalizedMessage(ocpException.getErrorCode(), ocpException.getArgs(),
                LocaleContextHolder.getLocale());
    }
}
