package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.OdpOperatorFactory;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Connects to obproxy servers as root@proxysys with the system credentials.
 */
@Slf4j
@Component
public class SystemOdpOperatorFactory {

    private static final String ODP_USERNAME = "root@proxysys";

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Throws NotFoundException when no server has the id.
     */
    public OdpOperator createOdpOperator(Long serverId) {
        return createOdpOperator(obproxyDaoManager.nullSafeGetServer(serverId));
    }

    /**
     * Connects with the password stored for the server's cluster.
     */
    public OdpOperator createOdpOperator(ObproxyServerEntity server) {
        // Uses only the stored password. tryToCreateOdpOperator also falls back to the defaults.
        return createOdpOperator(server.getIp(), server.getSqlPort(),
                credentialService.acquireOdpPassword(server.getCluster().getName()), null);
    }

    /**
     * With no password, uses the one of the cluster whose server runs at that host and port, else
     * tries the default and the empty password.
     */
    public OdpOperator createOdpOperator(String password, HostEntity host, Integer sqlPort) {
        if (password != null) {
            // A given password is used as is, with no fallback when the login fails.
            return createOdpOperator(host.getInnerIpAddress(), sqlPort, password, host.getVpc().getId());
        }
        // The first server found at the host and port decides, and its stored password is the only
        // one tried.
        return obproxyServerRepository.findAll().stream()
                .filter(s -> host.getId().equals(s.getHostId()) && sqlPort.equals(s.getSqlPort()))
                .findFirst()
                .map(this::createOdpOperator)
                .orElseGet(() -> tryPasswords(host.getInnerIpAddress(), sqlPort, defaultPasswords()));
    }

    /**
     * The VPC id names the network the address is in; this server reaches every VPC directly.
     */
    public OdpOperator createOdpOperator(String ip, Integer sqlPort, String password, Long vpcId) {
        return OdpOperatorFactory.create(ConnectProperties.builder()
                .address(ip).port(sqlPort).username(ODP_USERNAME).password(password).build());
    }

    public OdpOperator tryToCreateOdpOperator(Long serverId) {
        return tryToCreateOdpOperator(obproxyDaoManager.nullSafeGetServer(serverId));
    }

    /**
     * Tries the stored password of the server's cluster, then the default and the empty password
     * a new proxy accepts; throws the last failure when none logs in.
     */
    public OdpOperator tryToCreateOdpOperator(ObproxyServerEntity server) {
        List<String> passwords = new ArrayList<>();
        // The stored password comes first, so a managed proxy logs in without trying the defaults.
        passwords.add(credentialService.acquireOdpPassword(server.getCluster().getName()));
        passwords.addAll(defaultPasswords());
        return tryPasswords(server.getIp(), server.getSqlPort(), passwords);
    }

    private List<String> defaultPasswords() {
        List<String> passwords = new ArrayList<>();
        // The default is kept encrypted in the properties and decrypted on every call.
        passwords.add(Encryptors.ocpLegacy().decrypt(propertyManager.getOdpRootDefaultPassword()));
        passwords.add("");
        return passwords;
    }

    /**
     * Returns the first login that works. Only RuntimeExceptions are caught. Both callers pass at
     * least two passwords, so last is set when every login fails.
     */
    private OdpOperator tryPasswords(String ip, Integer sqlPort, List<String> passwords) {
        RuntimeException last = null;
        for (String password : passwords) {
            try {
                return createOdpOperator(ip, sqlPort, password, null);
            } catch (RuntimeException e) {
                // Logged at info, because the next password may still work.
                log.info("Login to obproxy {}:{} failed: {}", ip, sqlPort, e.getMessage());
                last = e;
            }
        }
        throw last;
    }
}
