/*
 * Releases service reservations held on a host by deleting the matching service rows. The host is
 * first loaded through HostDaoManager, and its service list decides what is deleted.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.service.compute.HostDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The services reserved on hosts.
 */
@Slf4j
@Service
public class HostServiceManager {

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private HostServiceRepository hostServiceRepository;

    /**
     * Returns whatever HostDaoManager.findHostEntity gives for the id; unReserveHost dereferences
     * the result directly.
     */
    public HostEntity nullSafeGet(Long hostId) {
        return hostDaoManager.findHostEntity(hostId);
    }

    /**
     * Releases the host's reservation of that type and name; none is a no-op.
     */
    @Transactional
    public void unReserveHost(long hostId, HostServiceType type, String serviceName) {
        // Every service of that type and exact name is deleted, so duplicates are removed
        // together, and a null serviceName matches nothing. The transaction makes all the deletes
        // commit or roll back as one.
        nullSafeGet(hostId).getServices().stream()
                .filter(s -> s.getType() == type && serviceName != null && serviceName.equals(s.getName()))
                .forEach(s -> {
                    log.info("Unreserve host {} service {} {}", hostId, type, serviceName);
                    hostServiceRepository.delete(s);
                });
    }
}
