/*
 * Fails the precheck when the obproxy binary reports a version before 3.1.0 and the cluster's
 * stored proxysys password differs from the decrypted default root password. Later versions pass
 * without the credentials being read.
 */
package com.veldevel.ocp.obproxyops.internal.takeover;

import static com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo.FailedCause.OBPROXY_VERSION_NOT_SUPPORT_CUSTOM_PROXYSYS_PASSWORD;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.model.ObproxyHostPrecheckInfo;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;

/**
 * OBProxy < 3.1.0 does not support custom proxysys password.
 */
public class OBProxyEnableCustomProxySysPasswordChecker extends AbstractObproxyParameterChecker {

    /**
     * This constructor takes sqlPort before passwd, the reverse of the base constructor, and puts
     * them back in base order when it calls super.
     */
    public OBProxyEnableCustomProxySysPasswordChecker(ObproxyClusterEntity obproxyCluster,
            HostEntity host, Integer sqlPort, String passwd) {
        super(obproxyCluster, host, passwd, sqlPort);
    }

    @Override
    public boolean check(ObproxyHostPrecheckInfo info) {
        // 3.1.0 support custom proxysys password
        boolean result = true;
        initOdpOperator();
        String obproxyVersionWithBuild = odpOperator.queryBinInfo().getVersionInfo();

        String obproxyVersion = standardizeObproxyVersion(obproxyVersionWithBuild.split("-")[0]);
        if (ObSdkUtils.versionBefore(obproxyVersion, "3.1.0")) {
            CredentialService credentialService = BeanUtils.getBean(CredentialService.class);
            PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
            // The match is exact string equality between the password acquired for the cluster
            // name and the default, which is decrypted with the legacy encryptor.
            String password = credentialService.acquireOdpPassword(obproxyCluster.getName());
            String defaultProxySysPasswd = Encryptors.ocpLegacy()
                    .decrypt(propertyManager.getOdpRootDefaultPassword());
            if (!password.equals(defaultProxySysPasswd)) {
                info.setPassed(false);
                info.getErrorMessages().add(
                        ObproxyHostPrecheckInfo.ErrorMessage.builder()
                                .message(OBPROXY_VERSION_NOT_SUPPORT_CUSTOM_PROXYSYS_PASSWORD.getMessage())
                                .failedCause(OBPROXY_VERSION_NOT_SUPPORT_CUSTOM_PROXYSYS_PASSWORD)
                                .build()
                );
                result = false;
            }
        }
        return result;
    }

    private String standardizeObproxyVersion(String version) {
        String[] nums = version.split("\\.");
        if (nums.length > 3) {
            return nums[0] + "." + nums[1] + "." + nums[2];
        } else {
            return version;
        }
    }
}
