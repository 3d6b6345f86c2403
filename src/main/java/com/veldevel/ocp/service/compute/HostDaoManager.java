/*
 * Looks up host rows by id and turns a missing row into a NotFoundException instead of an empty
 * result.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads host rows.
 */
@Service
public class HostDaoManager {

    @Autowired
    private HostRepository hostRepository;

    public HostEntity findHostEntity(Long hostId) {
        // The exception carries COMMON_NOT_FOUND, the resource name "host" and the requested id.
        return hostRepository.findById(hostId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "host", hostId));
    }
}
