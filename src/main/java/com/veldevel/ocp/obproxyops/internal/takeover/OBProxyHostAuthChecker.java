/*
 * Passes the precheck only when the current caller has "HOST:READ" access to the host, as judged
 * by ResourceFilterHelper.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import static com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo.FailedCause.OBPROXY_HOST_NOT_AUTHORIZED;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class OBProxyHostAuthChecker implements ObproxyChecker {

    /**
     * The host is set by the Lombok all-args constructor, and only its id is used.
     */
    private HostEntity host;

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        ResourceFilterHelper resourceFilterHelper = BeanUtils.getBean(ResourceFilterHelper.class);
        boolean resourceAccessible = resourceFilterHelper.isResourceAccessible("HOST:READ", host.getId());
        // A denial adds OBPROXY_HOST_NOT_AUTHORIZED and marks info failed. ObproxyHostImpl ignores
        // this return value, so a denial does not stop the checkers that run after it.
        if (!resourceAccessible) {
            info.setPassed(false);
            info.getErrorMessages().add(
                    ObproxyHostPrecheckInfo.ErrorMessage.builder()
                            .message(OBPROXY_HOST_NOT_AUTHORIZED.getMessage())
                            .failedCause(OBPROXY_HOST_NOT_AUTHORIZED)
                            .build()
            );
            return false;
        }
        return true;
    }
}
