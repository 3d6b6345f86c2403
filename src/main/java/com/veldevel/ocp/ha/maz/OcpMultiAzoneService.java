package com.veldevel.ocp.ha.maz;

import com.veldevel.ocp.ha.maz.model.OcpAzone;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The availability zones of the server: a host's zone is its IDC, and obproxy servers fetch their
 * config from the server's config address.
 */
@Service
public class OcpMultiAzoneService {

    @Autowired
    private HostDaoManager hostDaoManager;

    @Value("${ocp.config-server.address}")
    private String configAddress;

    public Optional<OcpAzone> getOcpAzoneByHostId(Long hostId) {
        // A host whose IDC is null gives an empty zone. Otherwise the zone takes the IDC's name.
        return Optional.ofNullable(hostDaoManager.findHostEntity(hostId).getIdc())
                .map(idc -> new OcpAzone(idc.getName()));
    }

    /**
     * Base URL of the config server, without a trailing slash; every zone uses the same one.
     */
    public String getConfigAddress(Optional<OcpAzone> azone) {
        // The zone is not consulted, so empty and present zones get the same value.
        return configAddress;
    }
}
