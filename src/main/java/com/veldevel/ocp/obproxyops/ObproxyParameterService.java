/*
 * Service contract for obproxy cluster parameters: change history, change metadata, parameter
 * metadata loaded from YAML with its version association, and pushing values to servers.
 */
package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaVersionAssociationEntity;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obproxyops.param.LevelObproxyParameterParam;

import java.io.File;
import java.time.OffsetDateTime;
import java.util.List;

/**
 * Obproxy cluster parameters: their stored values, change history and metadata.
 */
public interface ObproxyParameterService {

    List<ObproxyClusterParameterChange> listObproxyClusterParameterChanges(Long clusterId, String name,
            String operator, OffsetDateTime startTime, OffsetDateTime endTime);

    <T extends LevelObproxyParameterParam> List<Long> updateChangeMetaInfo(Long clusterId, List<T> params);

    /**
     * The returned entities carry the ids that saveObproxyParameterMetaVersionAssociation expects
     * as parameterMetaIds.
     */
    List<ObproxyParameterMetaEntity> saveObproxyParameterMetaFromYamlFile(File obproxyConfigYamlFile);

    /**
     * Binds a version string to the given parameter metadata ids.
     */
    ObproxyParameterMetaVersionAssociationEntity saveObproxyParameterMetaVersionAssociation(String version,
            List<Long> parameterMetaIds);

    /**
     * Takes a cluster, one server in it and a parameter version.
     */
    void syncObproxyParameter(Long clusterId, Long serverId, Long paramVersion);
}
