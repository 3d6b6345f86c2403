/*
 * Stores, looks up and checks logins for OB and obproxy clusters, with rows keyed by target type,
 * cluster name, tenant name and username. createOrReplaceCredential can first try the login
 * through validateCredential, then upserts the row under that key with the password encrypted by
 * the legacy encryptor, and the acquire methods decrypt it back. A missing root@proxysys row falls
 * back to the configured default password, while a missing OB login is an error. The listed and
 * created results carry only the row id.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.SimulatedObCluster;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The credential store: logins to OB and obproxy clusters, kept encrypted in the metadata database.
 */
@Slf4j
@Service
public class CredentialService {

    /**
     * Together with ODP_USER, this forms the key of the obproxy root@proxysys login that
     * acquireOdpPassword reads.
     */
    private static final String ODP_TENANT = "proxysys";

    private static final String ODP_USER = "root";

    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Filters by target type and cluster name, and each result carries only the row id.
     */
    public List<Credential> listCredentials(SearchCredentialParam param) {
        return credentialRepository.findByTargetTypeAndClusterName(param.getTargetType(), param.getName()).stream()
                .map(e -> {
                    Credential credential = new Credential();
                    credential.setId(e.getId());
                    return credential;
                })
                .collect(Collectors.toList());
    }

    @Transactional
    public void batchDeleteCredential(DeleteCredentialParam param) {
        // Deletes every id in the list in one transaction.
        credentialRepository.deleteAllById(param.getCredentialIdList());
    }

    /**
     * Tries the OB login; one failure when it is refused.
     */
    public ValidationResult validateCredential(ValidateCredentialParam param) {
        ObJdbcCredentialProperty property = param.getObJdbcCredentialProperty();
        // Without a cluster row id, the login is tried with a null OB cluster id; otherwise the OB
        // cluster id comes from the cluster row.
        Long obClusterId = property.getClusterId() == null ? null
                : clusterDaoManager.nullSafeGetCluster(property.getClusterId()).getObClusterId();
        try {
            SimulatedObCluster.connect(property.getClusterName(), obClusterId, property.getTenantName(),
                    property.getUsername(), property.getPassword());
            // The argument is the count of failures, which createOrReplaceCredential reads back
            // through getNumberOfFailure.
            return new ValidationResult(0);
        } catch (Exception e) {
            // Logs the user, the cluster and the error text, but not the password, then reports
            // one failure instead of rethrowing.
            log.info("Validate credential of {}@{} failed: {}", property.getUsername(), property.getClusterName(),
                    e.getMessage());
            return new ValidationResult(1);
        }
    }

    /**
     * The root@proxysys password stored for the obproxy cluster, else the default one.
     */
    public String acquireOdpPassword(String obproxyClusterName) {
        // The default password property is itself stored encrypted, so both branches decrypt with
        // the same legacy encryptor.
        return credentialRepository.findFirstByTargetTypeAndClusterNameAndTenantNameAndUsername(
                AccessTargetType.OB_PROXY, obproxyClusterName, ODP_TENANT, ODP_USER)
                .map(e -> Encryptors.ocpLegacy().decrypt(e.getEncryptedPassword()))
                .orElseGet(() -> Encryptors.ocpLegacy().decrypt(propertyManager.getOdpRootDefaultPassword()));
    }

    public String acquireObPassword(String obClusterName, String tenantName, String username) {
        // Unlike the obproxy login there is no default, so the error names the login as
        // user@tenant#cluster, for example "root@sys#c1".
        return credentialRepository.findFirstByTargetTypeAndClusterNameAndTenantNameAndUsername(
                AccessTargetType.OB, obClusterName, tenantName, username)
                .map(e -> Encryptors.ocpLegacy().decrypt(e.getEncryptedPassword()))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "credential",
                        username + "@" + tenantName + "#" + obClusterName));
    }

    /**
     * Stores the login, replacing the one of the same target, cluster, tenant and user.
     */
    @Transactional
    public Credential createOrReplaceCredential(CreateCredentialParam param) {
        ObJdbcCredentialProperty property = param.getObJdbcCredentialProperty();
        // Validation runs before any write, and illegalArgs is given the condition that the check
        // reported zero failures, along with the username.
        if (param.isValidate()) {
            ValidateCredentialParam validateParam = new ValidateCredentialParam();
            validateParam.setTargetType(param.getTargetType());
            validateParam.setObJdbcCredentialProperty(property);
            ExceptionUtils.illegalArgs(validateCredential(validateParam).getNumberOfFailure() == 0,
                    "credential is not valid", property.getUsername());
        }
        // Looking up by the same four key fields makes a second call for one login overwrite that
        // row instead of adding another.
        CredentialEntity entity = credentialRepository.findFirstByTargetTypeAndClusterNameAndTenantNameAndUsername(
                param.getTargetType(), property.getClusterName(), property.getTenantName(), property.getUsername())
                .orElseGet(CredentialEntity::new);
        entity.setName(param.getName());
        entity.setDescription(param.getDescription());
        entity.setTargetType(param.getTargetType());
        entity.setClusterId(property.getClusterId());
        entity.setClusterName(property.getClusterName());
        entity.setTenantId(property.getTenantId());
        entity.setTenantName(property.getTenantName());
        entity.setUsername(property.getUsername());
        // The password is re-encrypted on every call, including a replacement.
        entity.setEncryptedPassword(Encryptors.ocpLegacy().encrypt(property.getPassword()));
        Credential credential = new Credential();
        // Only the saved row's id is returned, and it is new when no row matched the key.
        credential.setId(credentialRepository.save(entity).getId());
        return credential;
    }
}
