/*
 * Writes an installed proxy's details to the metadb. The version goes on the host's OB_PROXY
 * service record, and the version, exporter port and optional rpc port go on the proxy server
 * record. Per-server values come from JSON maps in the context, keyed by the server id as a
 * string. Rollback clears those fields on the server record, then clears the version on the host
 * service record if that record exists.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateObproxyMetaTask implements Subtask {

    @Override
    public String getName() {
        return "Update obproxy meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 0;
    }

    @Override
    public Context run(Context c) {
        // All three maps are parsed before any write, so a parse failure surfaces before any
        // record is saved.
        String obproxyVersion = getObproxyVersion(c);
        Integer exporterPort = getExporterPort(c);
        Optional<Integer> rpcPort = getRpcPort(c);

        log.info("update host service meta, obproxy version: {}", obproxyVersion);
        Long hostId = ContextUtils.getHostId(c);
        HostDaoManager hostDaoManager = BeanUtils.getBean(HostDaoManager.class);
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        // Takes the first service of type OB_PROXY. If the host has none, a NotFoundException
        // carrying the host id is thrown before the server record is touched.
        HostServiceEntity obproxyHostServiceEntity = host.getServices().stream()
                .filter(s -> s.getType().equals(HostServiceType.OB_PROXY)).findFirst()
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "obproxyHostService", hostId));
        // The version is written as looked up; it is null when the map has no entry for this
        // server.
        obproxyHostServiceEntity.setVersion(obproxyVersion);
        HostServiceRepository hostServiceRepository = BeanUtils.getBean(HostServiceRepository.class);
        // saveAndFlush writes at once, and the host service is saved before the server record, so
        // a later failure leaves the host service already updated.
        hostServiceRepository.saveAndFlush(obproxyHostServiceEntity);

        log.info("update obproxy server meta, obproxy version: {}, obproxy exporter port: {}, obproxy rpc port: {}",
                obproxyVersion, exporterPort, rpcPort.orElse(null));
        Long serverId = ContextUtils.getObproxyServerId(c);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        // The exporter port is always written, even when null, whereas the rpc port below is
        // written only when present.
        serverEntity.setExporterPort(exporterPort);
        // An absent rpc port leaves whatever value the server record already holds.
        rpcPort.ifPresent(serverEntity::setRpcPort);
        serverEntity.setVersion(obproxyVersion);
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        obproxyServerRepository.saveAndFlush(serverEntity);
        return c;
    }

    private String getObproxyVersion(Context c) {
        // JSON object keys are strings, so the server id is converted with String.valueOf; for
        // example, server 12 is looked up under "12".
        Map<String, String> obproxyVersionMap = JsonUtils.fromJson(
                ContextUtils.getContextValue(c, ContextKey.OBPROXY_VERSION), Map.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        return obproxyVersionMap.get(String.valueOf(serverId));
    }

    private Integer getExporterPort(Context c) {
        Map<String, Integer> exporterPortMap = JsonUtils.fromJson(
                ContextUtils.getContextValue(c, ContextKey.OBPROXY_EXPORTER_PORT), Map.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        return exporterPortMap.get(String.valueOf(serverId));
    }

    private Optional<Integer> getRpcPort(Context c) {
        Map<String, Integer> rpcPortMap = JsonUtils.fromJson(
            ContextUtils.getContextValue(c, ContextKey.OBPROXY_RPC_PORT), Map.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        Integer rpcPort = rpcPortMap.get(String.valueOf(serverId));
        // A missing entry becomes an empty Optional, so run can skip the rpc port instead of
        // overwriting it with null.
        return rpcPort == null ? Optional.empty() : Optional.of(rpcPort);
    }

    /**
     * Undoes run in reverse order: the server record first, then the host service.
     */
    @Override
    public Context rollback(Context c) {
        Long hostId = ContextUtils.getHostId(c);

        log.info("roll back obproxy server meta");
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        Long serverId = ContextUtils.getObproxyServerId(c);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        // All three fields are cleared whatever their values were before run, including an rpc
        // port that run left untouched.
        serverEntity.setExporterPort(null);
        serverEntity.setRpcPort(null);
        serverEntity.setVersion(null);
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        obproxyServerRepository.saveAndFlush(serverEntity);

        log.info("roll back host service meta");
        HostDaoManager hostDaoManager = BeanUtils.getBean(HostDaoManager.class);
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        Optional<HostServiceEntity> obproxyHostServiceEntity = host.getServices().stream()
                .filter(s -> s.getType().equals(HostServiceType.OB_PROXY)).findFirst();
        // Unlike run, a host without an OB_PROXY service is not an error here; that step is simply
        // skipped.
        if (obproxyHostServiceEntity.isPresent()) {
            HostServiceEntity hostServiceEntity = obproxyHostServiceEntity.get();
            HostServiceRepository hostServiceRepository = BeanUtils.getBean(HostServiceRepository.class);
            hostServiceEntity.setVersion(null);
            hostServiceRepository.saveAndFlush(hostServiceEntity);
        }

        return c;
    }


    @Override
    public void cancel() {

    }

}
