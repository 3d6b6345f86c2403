/*
 * Declares the MapStruct mapping from a stored proxy cluster entity to its model;
 * Mappers.getMapper supplies INSTANCE by loading the class named ObproxyMapperImpl.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface ObproxyMapper {

    ObproxyMapper INSTANCE = Mappers.getMapper(ObproxyMapper.class);

    ObproxyCluster entityToObproxyCluster(ObproxyClusterEntity entity);

}
