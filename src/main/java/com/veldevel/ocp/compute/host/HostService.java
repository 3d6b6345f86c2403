package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.HostOverview;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the managed hosts as listings show them.
 */
@Service
public class HostService {

    @Autowired
    private HostRepository hostRepository;

    /**
     * The hosts of those ids that have a record, in no particular order. The host rows hold no
     * hardware details, so the hardware config stays null.
     */
    public List<HostOverview> findAllByHostIds(List<Long> hostIds) {
        // Ids with no record are dropped, so callers must not pair results with input ids by
        // position.
        return hostRepository.findAllById(hostIds).stream().map(this::toOverview).collect(Collectors.toList());
    }

    private HostOverview toOverview(HostEntity entity) {
        HostOverview overview = new HostOverview();
        overview.setId(entity.getId());
        // A host outside any IDC gets a null IDC name instead of an exception.
        overview.setIdcName(entity.getIdc() == null ? null : entity.getIdc().getName());
        overview.setArchitecture(entity.getArchitecture());
        return overview;
    }
}
