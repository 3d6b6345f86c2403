/*
 * Reads link rows from the metadata database to find the binlog instances an obproxy cluster
 * serves, and returns only their instance ids.
 */
package com.veldevel.ocp.binlog;

import com.veldevel.ocp.core.metadb.repo.binlog.BinlogLinkEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.BinlogLinkRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Which binlog instances are reached through which obproxy clusters.
 */
@Service
public class BinlogLinkService {

    @Autowired
    private BinlogLinkRepository binlogLinkRepository;

    public List<Long> listTenantBinlogServiceIdsByObproxyClusterId(Long obproxyClusterId) {
        // There is one id per link row, in the repository's order; a cluster without links gives
        // an empty list, and duplicates are not removed.
        return binlogLinkRepository.findByObproxyClusterId(obproxyClusterId).stream()
                .map(BinlogLinkEntity::getBinlogInstanceId).collect(Collectors.toList());
    }
}
