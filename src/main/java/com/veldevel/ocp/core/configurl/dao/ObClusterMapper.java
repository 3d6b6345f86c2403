package com.veldevel.ocp.core.configurl.dao;

import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads the config-url data of OB clusters.
 */
@Component
public class ObClusterMapper {

    @Autowired
    private ObClusterRepository obClusterRepository;

    /**
     * The rootserver JSON of the OB cluster with that name and id.
     */
    public List<String> selectRootServerByNameAndObClusterId(String obClusterName, Long obClusterId) {
        // Matches on both name and id; an empty list means no OB cluster has that pair.
        return obClusterRepository.findRootServerJson(obClusterName, obClusterId);
    }
}
