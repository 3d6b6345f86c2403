package com.veldevel.ocp.obops.cluster.util;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

/**
 * MapStruct mapper from the OB cluster entity to the cluster model.
 */
@Mapper
public interface ClusterMapper {

    /**
     * MapStruct's Mappers factory loads ClusterMapperImpl by its Impl naming convention.
     */
    ClusterMapper INSTANCE = Mappers.getMapper(ClusterMapper.class);

    ClusterInfo clusterEntityToClusterInfo(ObClusterEntity entity);
}
