/*
 * Manages load-balance apps stored in the metadb. Each app has a name, a description and an
 * obproxy cluster id, and its load-balance info is kept as a JSON string. When read back, the JSON
 * is parsed and the app's server ids are derived by matching each listed host and port to a
 * cluster server's ip and SQL port. When servers leave a cluster, their addresses are removed from
 * every app that lists them, and address groups left empty are dropped. A client-facing read
 * returns the parsed info by app name and supports conditional requests based on the app's update
 * time.
 */
package com.veldevel.ocp.obproxyops.internal.app;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLoadBalanceAppEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyLoadBalanceAppRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.app.ObproxyLoadBalanceService;
import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.LoadBalanceInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo.ObproxyLoadBalanceAddressGroupInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo.ObproxyLoadBalanceAddressGroupInfo.ObproxyLoadBalanceAddressInfo;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.ServletWebRequest;

@Slf4j
@Service
public class ObproxyLoadBalanceServiceImpl implements ObproxyLoadBalanceService {

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private ObproxyLoadBalanceAppRepository obproxyLoadBalanceAppRepository;

    /**
     * Looks the app up by name and throws the not-found error code when it is absent.
     */
    public LoadBalanceAppInfo getClientSideLoadBalanceInfo(ServletWebRequest request, String appName) {
        ObproxyLoadBalanceAppEntity entity = obproxyLoadBalanceAppRepository.findByName(appName)
                .orElseThrow(() ->
                        ExceptionUtils.newException(ErrorCodes.OBPROXY_LOAD_BALANCE_APP_NAME_NOT_FOUND, appName));

        // `checkNotModified` compares the request's conditional headers with the update time in
        // epoch milliseconds. When the client's copy is current, a 304 response is prepared and
        // null is returned. A null request skips this check and always gets the info.
        if (request != null && request.checkNotModified(entity.getUpdateTime().toInstant().toEpochMilli())) {
            // 304 Not Modified
            return null;
        }

        return clientSideAppInfo(entity.getName(), entity.getLoadBalanceInfoJson());
    }

    public List<ObproxyLoadBalanceApp> listAllLoadBalanceApps() {
        List<ObproxyLoadBalanceAppEntity> entities = obproxyLoadBalanceAppRepository.findAll();
        // Each entity is mapped separately, so the cluster is loaded once per app to resolve its
        // server ids.
        return entities.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    public List<ObproxyLoadBalanceApp> listLoadBalanceApps(Long obproxyClusterId) {
        List<ObproxyLoadBalanceAppEntity> entities =
                obproxyLoadBalanceAppRepository.findAllByObproxyClusterId(obproxyClusterId);
        return entities.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * The name must be unused across all apps, not just those in this cluster. The id is left
     * unset for the repository to assign on save.
     */
    public ObproxyLoadBalanceApp createLoadBalanceApp(Long obproxyClusterId, CreateLoadBalanceAppParam param) {
        checkNameNotExist(param.getName());

        ObproxyLoadBalanceAppEntity entity = new ObproxyLoadBalanceAppEntity();
        entity.setObproxyClusterId(obproxyClusterId);
        entity.setName(param.getName());
        entity.setDescription(param.getDescription());
        entity.setLoadBalanceInfoJson(JsonUtils.toJsonString(param.getLoadBalanceInfo()));
        return mapToModel(obproxyLoadBalanceAppRepository.save(entity));
    }

    public ObproxyLoadBalanceApp updateLoadBalanceApp(Long appId, UpdateLoadBalanceAppParam param) {
        ObproxyLoadBalanceAppEntity entity = nullSafeGetById(appId);
        // The description is always overwritten, even with null. The load-balance info is replaced
        // only when the parameter carries one.
        entity.setDescription(param.getDescription());
        if (param.getLoadBalanceInfo() != null) {
            entity.setLoadBalanceInfoJson(JsonUtils.toJsonString(param.getLoadBalanceInfo()));
        }
        return mapToModel(obproxyLoadBalanceAppRepository.save(entity));
    }

    public void deleteLoadBalanceApp(Long appId) {
        obproxyLoadBalanceAppRepository.deleteById(appId);
    }

    @Override
    @Transactional
    public void deleteLoadBalanceAppByObproxyCluster(Long obproxyClusterId) {
        obproxyLoadBalanceAppRepository.deleteByObproxyClusterId(obproxyClusterId);
    }

    @Override
    public void deleteObproxyServerInfoByObproxyCluster(Long obproxyClusterId, List<Long> obproxyServerIds) {
        ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);

        List<ObproxyLoadBalanceApp> loadBalanceApps = listLoadBalanceApps(obproxyClusterId);
        // Only apps that list at least one of the given servers are rewritten. For example, an app
        // resolving to servers [1, 2] with ids [2, 3] intersects on {2} and is updated, while an
        // app on [4] is skipped.
        for (ObproxyLoadBalanceApp app : loadBalanceApps) {
            final Collection<Long> commonObproxyServerIds =
                    CollectionUtils.intersection(app.getObproxyServerIds(), obproxyServerIds);
            if (CollectionUtils.isNotEmpty(commonObproxyServerIds)) {
                // Receives the full id list rather than the intersection. Addresses are taken from
                // the cluster's servers, so ids with no matching address remove nothing.
                final ObproxyLoadBalanceInfo newLoadBalanceInfo =
                        deleteObproxyServerInfo(app.getLoadBalanceInfo(), obproxyClusterEntity, obproxyServerIds);
                log.info("update load balance app {}, old load balance info: {}, new load balance info: {}",
                        app.getName(), app.getLoadBalanceInfo(), newLoadBalanceInfo);
                UpdateLoadBalanceAppParam param = UpdateLoadBalanceAppParam.ofLoadBalanceInfo(newLoadBalanceInfo);
                // the update writes the description too, so the app's own is kept
                param.setDescription(app.getDescription());
                updateLoadBalanceApp(app.getId(), param);
            }
        }
    }

    private ObproxyLoadBalanceInfo deleteObproxyServerInfo(
            ObproxyLoadBalanceInfo loadBalanceInfo, ObproxyClusterEntity obproxyClusterEntity,
            List<Long> obproxyServerIds) {

        // Builds the (ip, SQL port) pairs of the servers being removed. Ids that are not servers
        // of this cluster contribute no pair.
        final Set<Pair<String, Integer>> serverAddresses = obproxyClusterEntity.getServers().stream()
                .filter(server -> obproxyServerIds.contains(server.getId()))
                .map(server -> Pair.of(server.getIp(), server.getSqlPort()))
                .collect(Collectors.toSet());

        List<ObproxyLoadBalanceAddressGroupInfo> addressGroupList = loadBalanceInfo.getAddressGroupList();
        for (ObproxyLoadBalanceAddressGroupInfo addressGroupInfo : addressGroupList) {
            List<ObproxyLoadBalanceAddressInfo> addressList = addressGroupInfo.getAddressList();
            // Removes matching addresses in place from the lists of the info passed in, and the
            // same object is returned. An address is removed only when both host and port match a
            // removed server.
            addressList.removeIf(address -> serverAddresses.contains(Pair.of(address.getHost(), address.getPort())));
        }
        addressGroupList.removeIf(ObproxyLoadBalanceAddressGroupInfo::isEmpty);

        return loadBalanceInfo;
    }

    private void checkNameNotExist(String appName) {
        // Loads every app name and checks for an exact, case-sensitive match.
        List<String> appNames = obproxyLoadBalanceAppRepository.findAllNames();
        ExceptionUtils.require(!appNames.contains(appName), ErrorCodes.OBPROXY_LOAD_BALANCE_APP_NAME_ALREADY_EXISTS,
                appName);
    }

    private ObproxyLoadBalanceAppEntity nullSafeGetById(Long id) {
        return obproxyLoadBalanceAppRepository.findById(id)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.OBPROXY_LOAD_BALANCE_APP_ID_NOT_FOUND, id));
    }

    /**
     * Parses the stored JSON into the load-balance info, then resolves server ids from it.
     */
    private ObproxyLoadBalanceApp mapToModel(ObproxyLoadBalanceAppEntity entity) {
        ObproxyLoadBalanceApp app = new ObproxyLoadBalanceApp();
        app.setId(entity.getId());
        app.setName(entity.getName());
        app.setObproxyClusterId(entity.getObproxyClusterId());
        final ObproxyLoadBalanceInfo obproxyLoadBalanceInfo =
                JsonUtils.fromJson(entity.getLoadBalanceInfoJson(), ObproxyLoadBalanceInfo.class);
        app.setLoadBalanceInfo(obproxyLoadBalanceInfo);
        app.setDescription(entity.getDescription());

        // Collects every (host, port) pair listed in any address group.
        final Set<Pair<String, Integer>> serverAddresses = obproxyLoadBalanceInfo.getAddressGroupList().stream()
                .map(ObproxyLoadBalanceAddressGroupInfo::getAddressList)
                .flatMap(Collection::stream)
                .map(addressInfo -> Pair.of(addressInfo.getHost(), addressInfo.getPort()))
                .collect(Collectors.toSet());
        ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.nullSafeGetCluster(entity.getObproxyClusterId());
        final List<Long> serverIds = obproxyClusterEntity.getServers().stream()
                .filter(server -> serverAddresses.contains(Pair.of(server.getIp(), server.getSqlPort())))
                .map(ObproxyServerEntity::getId)
                .collect(Collectors.toList());
        app.setObproxyServerIds(serverIds);

        return app;
    }

    private LoadBalanceAppInfo clientSideAppInfo(String appName, String json) {
        LoadBalanceAppInfo result = new LoadBalanceAppInfo();
        result.setAppName(appName);
        // The parsed client-side load-balance info is carried in the description field of the
        // result.
        result.setDescription(clientSideInfoFromJson(json));
        return result;
    }

    private LoadBalanceInfo clientSideInfoFromJson(String json) {
        ObjectMapper objectMapper = JacksonFactory.jsonMapper();
        // Disabling annotations makes Jackson ignore any Jackson annotations when reading
        // `LoadBalanceInfo`.
        objectMapper.disable(MapperFeature.USE_ANNOTATIONS);
        try {
            return objectMapper.readValue(json, LoadBalanceInfo.class);
        } catch (JsonProcessingException e) {
            log.warn("failed to covert json string to class:{}, ", LoadBalanceInfo.class);
            return null;
        }
    }

}
