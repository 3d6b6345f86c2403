/*
 * Loads binlog instances by id from the metadata database and turns each row into a model holding
 * the instance name, its binlog cluster id, and the OB cluster and tenant it serves.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.core.metadb.repo.binlog.BinlogInstanceRepository;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Binlog service instances of OB tenants.
 */
@Service
public class BinlogInstanceService {

    @Autowired
    private BinlogInstanceRepository binlogInstanceRepository;

    public List<BinlogInstance> listBinlogInstancesByIds(List<Long> ids) {
        // Ids without a row are dropped rather than reported, so the result can be shorter than
        // ids; an empty id list gives an empty list.
        return binlogInstanceRepository.findAllById(ids).stream().map(e -> {
            BinlogInstance.Tenant tenant = new BinlogInstance.Tenant();
            tenant.setClusterName(e.getClusterName());
            tenant.setTenantName(e.getTenantName());
            BinlogInstance instance = new BinlogInstance();
            instance.setBinlogClusterId(e.getBinlogClusterId());
            instance.setName(e.getName());
            instance.setTenant(tenant);
            return instance;
        }).collect(Collectors.toList());
    }
}
