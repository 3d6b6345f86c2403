/*
 * Looks up one binlog cluster by id in the metadata database and returns it as a model that
 * carries only the address and port its service listens at.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.binlog.BinlogClusterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Binlog clusters.
 */
@Service
public class BinlogClusterService {

    @Autowired
    private BinlogClusterRepository binlogClusterRepository;

    public BinlogCluster getBinlogCluster(Long binlogClusterId) {
        // An id with no row raises NotFoundException with the common not-found code, the resource
        // name binlogCluster and the id; no other entity field is copied.
        return binlogClusterRepository.findById(binlogClusterId).map(e -> {
            BinlogCluster cluster = new BinlogCluster();
            cluster.setAddress(e.getAddress());
            cluster.setPort(e.getPort());
            return cluster;
        }).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "binlogCluster", binlogClusterId));
    }
}
