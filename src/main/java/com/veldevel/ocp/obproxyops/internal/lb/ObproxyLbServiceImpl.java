/*
 * Manages load-balancer objects for proxy clusters and their servers. It builds nested statements
 * (service, then instance, then resource pool, then resource) and hands them to LBManager, while
 * keeping local rows that link LB instances to clusters in step. Creating an instance applies the
 * instance, saves its row, then applies a resource pool beneath it; on failure it evicts any
 * partly created LB object and removes the row. Server membership and weight changes find each
 * server's LB objects by querying with the "odp" app name and the server or cluster id as external
 * id, then re-apply a statement that carries host, port and weight. Instances can be exported as a
 * header line plus one JSON line each and parsed back, and existing LB objects can be registered
 * as metadata only.
 */
package com.veldevel.ocp.obproxyops.internal.lb;

import static com.veldevel.ocp.common.json.JsonUtils.fromJson;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.LB_INSTANCE_CONFIG_FILE_RESOLVE_FAILED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OBPROXY_CLUSTER_STATUS_NOT_VALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OBPROXY_LB_CONFIG_NOT_VALID;
import static com.veldevel.ocp.core.i18n.ErrorCodes.OBPROXY_SERVER_LB_STATUS_NOT_VALID;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.throwException;
import static com.veldevel.ocp.core.util.ResourceUtils.loadTextToResource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyLBMode;
import com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus;
import com.veldevel.ocp.core.exception.LBServiceException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyLBInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterLBInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.model.obproxy.ObproxyAddressAndPortWrapper;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.lb.manager.LBManager;
import com.veldevel.ocp.lb.manager.model.LBInstanceStatement;
import com.veldevel.ocp.lb.manager.model.LBObjectStatus;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBResourcePool;
import com.veldevel.ocp.lb.manager.model.LBResourcePoolStatement;
import com.veldevel.ocp.lb.manager.model.LBResourceStatement;
import com.veldevel.ocp.lb.manager.model.LBService;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.lb.task.AddObproxyToLBResourcePoolTask;
import com.veldevel.ocp.obproxyops.internal.lb.task.PrepareObproxyLBTask;
import com.veldevel.ocp.obproxyops.internal.task.FinishTask;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service
@Slf4j
public class ObproxyLbServiceImpl implements ObproxyLbService {

    /**
     * Shared Jackson mapper. It turns the JSON info of LB objects into Maps, and turns Maps or
     * beans into JSON trees for statements.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * App name stamped on the LB objects this class builds, and the first argument of every
     * queryObject call that looks objects up by external id.
     */
    private static final String ODP_APP_NAME_FOR_LB = "odp";
    /**
     * Service type strings checked in getValidConfigForLBObject; any other service type is
     * rejected there with IllegalArgumentException.
     */
    private static final String OBLB_OBJECT_FACTORY_NAME = "oblbObjectFactory";
    private static final String SLB_OBJECT_FACTORY_NAME = "slbObjectFactory";
    /**
     * Keys that a user config must contain for each service type and object kind; validConfig
     * keeps only these keys when registering existing LB objects as metadata.
     */
    private static final List<String> OBLB_INSTANCE_STATESET_KEY_LIST = Arrays.asList("vip", "port");
    private static final List<String> OBLB_RESOURCE_POOL_STATESET_KEY_LIST = Arrays.asList("vip", "port");
    private static final List<String> SLB_CLASSIC_INSTANCE_STATESET_KEY_LIST = Arrays.asList("lbId", "vip",
        "networkType");
    /**
     * VPC-type SLB instances need four more keys than classic ones; the "networkType" value in the
     * config chooses between the two lists.
     */
    private static final List<String> SLB_VPC_INSTANCE_STATESET_KEY_LIST = Arrays.asList("lbId", "vip", "networkType",
        "vSwitchId", "vpcId", "tunnelId", "name");
    private static final List<String> SLB_RESOURCE_POOL_STATESET_KEY_LIST = Arrays.asList("port", "rsPool");
    /**
     * First line of an exported instance file; the parser skips any line equal to it, so the same
     * text must be used on both sides.
     */
    private static final String LB_INSTANCE_FILE_HEADER = "------LB Instance List------";

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private ObproxyClusterLBInstanceRepository lbInstanceRepository;

    @Autowired
    private ObproxyService obproxyService;

    @Autowired
    private LBManager lbManager;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private ObproxyServerRepository obproxyServerRepository;

    @Override
    public void addObproxyToResourcePool(Long resourcePoolId, Long serverId) {
        // With a null resourcePoolId, every resource pool whose external id is the server's
        // cluster is targeted; otherwise only the service that holds the given pool, and
        // NotFoundException is thrown if it is absent.
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        List<LBService> services;
        if (resourcePoolId == null) {
            services = lbManager.queryObject(
                ODP_APP_NAME_FOR_LB, serverEntity.getCluster().getId(), LBObjectType.LB_RESOURCE_POOL);
        } else {
            services = new ArrayList<>();
            LBService service = lbManager.queryObject(resourcePoolId).orElseThrow(() ->
                new NotFoundException(COMMON_NOT_FOUND, "lbResourcePool", resourcePoolId));
            services.add(service);
        }

        // Servers whose LB status is ONLINE or ONLINE_SETTING join with weight "100"; any other
        // status, null included, gets "0". An offline server is therefore added to the pool with
        // zero weight.
        String weight = "0";
        if (ObproxyLBStatus.ONLINE.equals(serverEntity.getLbStatus())
            || ObproxyLBStatus.ONLINE_SETTING.equals(serverEntity.getLbStatus())) {
            weight = "100";
        }
        for (LBService service : services) {
            // Each queried service is read as a single path, so only the first instance and the
            // first pool of that instance are used.
            LBResourcePool lbResourcePool = service.lbInstances.get(0).lbResourcePools.get(0);
            Long resourcePoolIdToAdd = lbResourcePool.id;
            // Any resource already in this pool with the server as its external id makes the pool
            // be skipped, so a repeated call adds no duplicates.
            List<LBService> resourceList = lbManager.queryObject(resourcePoolIdToAdd, serverId,
                LBObjectType.LB_RESOURCE);
            if (CollectionUtils.isNotEmpty(resourceList)) {
                log.info("{}:{} is already in resource pool {}, no need to add again.", serverEntity.getIp(),
                    serverEntity.getSqlPort(), resourcePoolIdToAdd);
                continue;
            }

            // The pool's "mode" info, defaulting to "sql" when absent, decides whether
            // buildObproxyServerInfo uses the SQL or the RPC port.
            Map stateSetMap = objectMapper.convertValue(lbResourcePool.getInfo(), Map.class);
            String resourcePoolMode = stateSetMap.containsKey("mode") ?
                String.valueOf(stateSetMap.get("mode")) : "sql";
            ObproxyLBMode lbMode = ObproxyLBMode.fromValue(resourcePoolMode);

            log.info("add {}:{} to resource pool {}", serverEntity.getIp(), serverEntity.getSqlPort(),
                resourcePoolIdToAdd);
            // The resource carries the server id as external id and host, port and weight as info.
            // It is wrapped in pool, instance and service statements that name the existing
            // objects only by id, and then applied.
            LBResourceStatement resourceStatement = LBResourceStatement.builder()
                .appName(ODP_APP_NAME_FOR_LB)
                .info(objectMapper.valueToTree(buildObproxyServerInfo(serverEntity, weight, lbMode)))
                .externalId(serverId)
                .build();
            LBResourcePoolStatement resourcePoolStatement = LBResourcePoolStatement.builder()
                .id(resourcePoolIdToAdd)
                .lbResources(Collections.singletonList(resourceStatement))
                .build();
            LBInstanceStatement instanceStatement = LBInstanceStatement.builder()
                .id(service.lbInstances.get(0).id)
                .resourcePool(resourcePoolStatement)
                .build();
            LBServiceStatement serviceStatement = LBServiceStatement.builder()
                .id(service.id)
                .lbInstanceStatement(instanceStatement)
                .build();
            lbManager.apply(serviceStatement);
        }
    }

    @Override
    public void removeObproxyFromResourcePool(Long resourcePoolId, Long serverId) {
        // Resources are found by the server id as external id; each returned service leads through
        // one instance and one pool to the resource.
        List<LBService> services = lbManager.queryObject(ODP_APP_NAME_FOR_LB, serverId, LBObjectType.LB_RESOURCE);
        // Filtering compares only the first pool of each path, matching the way the paths are read
        // below.
        if (resourcePoolId != null) {
            // A non-null resourcePoolId keeps only services whose resource pool id equals it.
            services = services.stream()
                .filter(s -> s.getLbInstances().get(0).lbResourcePools.get(0).id.equals(resourcePoolId))
                .collect(Collectors.toList());
        }
        for (LBService service : services) {
            log.info("remove obproxy:{} from resource pool {}", serverId,
                service.lbInstances.get(0).lbResourcePools.get(0).id);
            // The first resource on each path is evicted with the flag set to true, the same flag
            // that callers elsewhere pass as skipException.
            lbManager.evict(service.lbInstances.get(0).lbResourcePools.get(0).lbResources.get(0).id, true);
        }
    }

    /**
     * The service is created from a factory bean name plus the config as JSON info. If apply
     * throws LBServiceException with an object id, that object is evicted before rethrowing, so a
     * half-built service does not remain.
     */
    public com.veldevel.ocp.core.model.obproxy.LBService addLBService(LBServiceConfigParam param) {
        LBServiceStatement statement = LBServiceStatement.builder()
            .beanName(param.getServiceFactoryName())
            .info(objectMapper.valueToTree(param.config))
            .build();
        try {
            return convertLBService(lbManager.apply(statement));
        } catch (LBServiceException e) {
            if (e.getObjectId() != null) {
                lbManager.evict(e.getObjectId(), true);
            }
            throw e;
        }
    }

    /**
     * Keeps services whose serviceType equals the given factory name exactly, and converts each
     * one to the API model.
     */
    public List<com.veldevel.ocp.core.model.obproxy.LBService> listLBService(String factoryName) {
        List<com.veldevel.ocp.lb.manager.model.LBService> services = lbManager.listAllService();
        return services.stream()
            .filter(s -> s.serviceType.equals(factoryName))
            .map(this::convertLBService)
            .collect(Collectors.toList());
    }

    /**
     * Same statement as addLBService but with an id, so apply targets the existing service; this
     * path does no eviction on failure.
     */
    public com.veldevel.ocp.core.model.obproxy.LBService updateLBService(Long id, LBServiceConfigParam param) {
        LBServiceStatement statement = LBServiceStatement.builder()
            .beanName(param.getServiceFactoryName())
            .id(id)
            .info(objectMapper.valueToTree(param.config))
            .build();
        return convertLBService(lbManager.apply(statement));
    }

    @Transactional
    public TaskInstance addLBInstanceAndAddResources(Long clusterId, LBInstanceConfigParam param) {
        LBInstance instance = addLBInstance(clusterId, param);

        Context context = new Context();
        ObproxyClusterEntity obproxyCluster = obproxyService.nullSafeGetCluster(clusterId);
        List<String> serverIdStrs = obproxyCluster.getServers().stream()
            .map(ObproxyServerEntity::getId)
            .map(String::valueOf)
            .collect(Collectors.toList());
        // Server ids go into the context as strings, and only when the cluster has servers;
        // withServers then decides whether the template gets the add-to-pool step that reads that
        // key.
        boolean withServers = false;
        if (!serverIdStrs.isEmpty()) {
            context.putList(ContextKey.OBPROXY_SERVER_IDS, serverIdStrs);
            withServers = true;
        }

        context.put(ContextKey.OBPROXY_CLUSTER_ID, clusterId);
        context.put(ContextKey.OBPROXY_LB_INSTANCE_ID, instance.id);
        context.put(ContextKey.OBPROXY_LB_RESOURCE_POOL_ID, instance.poolId);

        return taskInstanceManager.submitManualTask(buildAddLBResourcesTaskTemplate(withServers), context);
    }

    @Transactional
    public LBInstance addLBInstance(Long clusterId, LBInstanceConfigParam param) {
        ObproxyClusterEntity obproxyCluster = obproxyService.nullSafeGetCluster(clusterId);
        // Only a cluster in UNLOCK status may get a new instance; otherwise the error reports the
        // cluster name and its current status.
        require(ObproxyClusterLockStatus.UNLOCK.equals(obproxyCluster.getStatus()),
            OBPROXY_CLUSTER_STATUS_NOT_VALID, obproxyCluster.getName(), obproxyCluster.getStatus());
        return this.addLBInstance(obproxyCluster, param);
    }

    @Override
    public LBInstance addLBInstance(ObproxyClusterEntity obproxyCluster, LBInstanceConfigParam param) {
        LBInstance instance = doAddLBInstance(obproxyCluster, param);
        instance.poolId = doAddLBResourcePool(obproxyCluster, instance, param);
        return instance;
    }

    /**
     * Only domain name and description change; a null field in param leaves the stored value as it
     * was, and just the first matching row is updated. The returned object is built from param, so
     * it shows null where the stored value was kept. Without any row, NotFoundException is thrown.
     */
    public LBInstance updateLBInstance(Long id, LBInstanceConfigParam param) {
        List<ObproxyLBInstanceEntity> instances = lbInstanceRepository.findAllByLbInstanceId(id);
        if (!instances.isEmpty()) {
            if (param.getDomainName() != null) {
                instances.get(0).setDomainName(param.domainName);
            }
            if (param.getDescription() != null) {
                instances.get(0).setDescription(param.description);
            }
            lbInstanceRepository.saveAndFlush(instances.get(0));
            return LBInstance.builder()
                .id(id)
                .domainName(param.domainName)
                .description(param.description)
                .build();
        } else {
            throw new NotFoundException(COMMON_NOT_FOUND, "lbInstance", id);
        }
    }

    public List<LBInstance> listLBInstance(Long clusterId) {
        // Instances are found through their resource pools, whose external id is the cluster. Each
        // result is converted, then given the domain name and description of its first local row,
        // with null or empty turned into "". Instances without a row keep null fields.
        return lbManager.queryObject(ODP_APP_NAME_FOR_LB, clusterId, LBObjectType.LB_RESOURCE_POOL).stream()
            .map(this::convertLBInstance)
            .peek(i -> {
                List<ObproxyLBInstanceEntity> lbInstanceEntities =
                    lbInstanceRepository.findAllByObproxyClusterIdAndLbInstanceId(clusterId, i.id);
                if (lbInstanceEntities.size() > 0) {
                    String domainName = lbInstanceEntities.get(0).getDomainName();
                    String description = lbInstanceEntities.get(0).getDescription();
                    i.domainName = StringUtils.isEmpty(domainName) ? "" : domainName;
                    i.description = StringUtils.isEmpty(description) ? "" : description;
                }
            }).collect(Collectors.toList());
    }

    public Resource exportLbInstanceConfig(Long obproxyClusterId) {
        log.info("Export lb instance config of obproxy cluster {}", obproxyClusterId);
        List<LBInstance> lbInstances = listLBInstance(obproxyClusterId);
        StringBuilder builder = new StringBuilder();
        // With no instances the resource is empty and holds no header line, which the parser also
        // accepts, since it yields an empty list.
        if (lbInstances.size() == 0) {
            log.info("Obproxy cluster {} does not have lb instance, just return empty resource.", obproxyClusterId);
            return loadTextToResource(builder.toString());
        }
        // write header of lb instance config file for parsing.
        builder.append(LB_INSTANCE_FILE_HEADER).append("\n");
        // Each exported line keeps only config, serviceType and a service cut down to config and
        // factory name. Ids, domain name and description are left out, so a file can be applied to
        // another cluster.
        lbInstances.forEach(lbInstance -> {
            com.veldevel.ocp.core.model.obproxy.LBService lbService = lbInstance.getLbService();
            com.veldevel.ocp.core.model.obproxy.LBService exportService =
                com.veldevel.ocp.core.model.obproxy.LBService.builder()
                    .config(lbService.getConfig())
                    .serviceFactoryName(lbService.getServiceFactoryName())
                    .build();
            LBInstance exportInstance = LBInstance.builder()
                .config(lbInstance.getConfig())
                .serviceType(lbInstance.getServiceType())
                .lbService(exportService)
                .build();
            builder.append(JsonUtils.toJsonString(exportInstance)).append("\n");
        });
        return loadTextToResource(builder.toString());
    }

    public List<LBInstance> parseLbInstanceConfigFile(MultipartFile file) {
        log.info("Parsing lb instance config file: {}", file.getName());

        List<LBInstance> lbInstancesFromConfigFile = new ArrayList<>();
        try (InputStream inputStream = file.getInputStream()) {
            LineIterator iterator = IOUtils.lineIterator(inputStream, StandardCharsets.UTF_8);
            while (iterator.hasNext()) {
                // Lines are trimmed, and blank lines and the header are skipped. Every other line
                // must be one JSON instance: a header followed by two JSON lines yields a list of
                // two.
                String lbInstanceStr = StringUtils.trim(iterator.next().trim());
                if (StringUtils.isEmpty(lbInstanceStr) || LB_INSTANCE_FILE_HEADER.equals(lbInstanceStr)) {
                    continue;
                }
                LBInstance lbInstance = fromJson(lbInstanceStr, LBInstance.class);
                // A line that fromJson turns into null raises the resolve-failed error, the same
                // error used when reading the stream fails.
                illegalArgs(lbInstance != null, LB_INSTANCE_CONFIG_FILE_RESOLVE_FAILED);
                lbInstancesFromConfigFile.add(lbInstance);
            }
        } catch (IOException ex) {
            log.warn("Failed to parse lb instance config file:{}", file.getName(), ex);
            // An IOException is logged with the file name and surfaces as the resolve-failed error
            // rather than as the checked exception.
            throwException(LB_INSTANCE_CONFIG_FILE_RESOLVE_FAILED);
        }
        return lbInstancesFromConfigFile;
    }

    @Transactional(rollbackFor = Exception.class)
    public void clearObproxiesWeight(Long clusterId, List<Long> ids) {
        ObproxyClusterEntity clusterEntity = obproxyService.nullSafeGetCluster(clusterId);
        List<Long> serverIds = clusterEntity.getServers().stream()
            .map(ObproxyServerEntity::getId)
            .collect(Collectors.toList());
        ids.stream().filter(serverIds::contains).forEach(i -> updateObproxyResource(i, "0"));
    }

    @Transactional(rollbackFor = Exception.class)
    public void restoreObproxiesWeight(Long clusterId, List<Long> ids) {
        ObproxyClusterEntity clusterEntity = obproxyService.nullSafeGetCluster(clusterId);
        List<Long> serverIds = clusterEntity.getServers().stream()
            .map(ObproxyServerEntity::getId)
            .collect(Collectors.toList());
        ids.stream().filter(serverIds::contains).forEach(i -> updateObproxyResource(i, "100"));
    }

    public void updateObproxyResource(Long id, String weight) {
        // Moves the server through a status sequence. Weight "100" requires OFFLINE, then goes
        // ONLINE_SETTING, applies, and ends ONLINE. Any other weight string, "0" included,
        // requires ONLINE, then goes OFFLINE_SETTING, applies, and ends OFFLINE.
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServerForUpdate(id);
        if ("100".equals(weight)) {
            require(ObproxyLBStatus.OFFLINE.equals(serverEntity.getLbStatus()),
                OBPROXY_SERVER_LB_STATUS_NOT_VALID, serverEntity.getLbStatus());
            serverEntity.setLbStatus(ObproxyLBStatus.ONLINE_SETTING);
        } else {
            require(ObproxyLBStatus.ONLINE.equals(serverEntity.getLbStatus()),
                OBPROXY_SERVER_LB_STATUS_NOT_VALID, serverEntity.getLbStatus());
            serverEntity.setLbStatus(ObproxyLBStatus.OFFLINE_SETTING);
        }
        // The intermediate status is flushed before the LB call. If that call throws, the final
        // status line is not reached.
        obproxyServerRepository.saveAndFlush(serverEntity);

        updateObproxyResourceWithoutChangingObproxyLBStatus(serverEntity, weight);

        if ("100".equals(weight)) {
            serverEntity.setLbStatus(ObproxyLBStatus.ONLINE);
        } else {
            serverEntity.setLbStatus(ObproxyLBStatus.OFFLINE);
        }
        obproxyServerRepository.saveAndFlush(serverEntity);
    }

    @Override
    public void updateObproxyResourceWithoutChangingObproxyLBStatus(ObproxyServerEntity serverEntity, String weight) {
        // Every LB resource with this server as external id is updated. The server's LB status is
        // not read or written here.
        List<LBService> lbServices = lbManager.queryObject(
            ODP_APP_NAME_FOR_LB, serverEntity.getId(), LBObjectType.LB_RESOURCE);

        lbServices.forEach(service -> {
            LBResourcePool lbResourcePool = service.getLbInstances().get(0).getLbResourcePools().get(0);
            Map stateSetMap = objectMapper.convertValue(lbResourcePool.getInfo(), Map.class);
            // Port choice is worked out again from each pool's "mode", so one server can show its
            // SQL port in one pool and its RPC port in another.
            String resourcePoolMode = stateSetMap.containsKey("mode")
                ? String.valueOf(stateSetMap.get("mode")) : "sql";
            ObproxyLBMode lbMode = ObproxyLBMode.fromValue(resourcePoolMode);
            // The resource statement carries the existing resource id together with new info,
            // nested in statements that carry only the ids of its pool, instance and service.
            LBResourceStatement resourceStatement = LBResourceStatement.builder()
                .id(service.lbInstances.get(0)
                    .lbResourcePools.get(0)
                    .lbResources.get(0).id)
                .info(objectMapper.valueToTree(buildObproxyServerInfo(serverEntity, weight, lbMode)))
                .build();
            LBResourcePoolStatement poolStatement = LBResourcePoolStatement.builder()
                .id(service.lbInstances.get(0).lbResourcePools.get(0).id)
                .build();
            poolStatement.addResource(resourceStatement);
            LBInstanceStatement instanceStatement = LBInstanceStatement.builder()
                .id(service.lbInstances.get(0).id)
                .resourcePool(poolStatement)
                .build();
            LBServiceStatement serviceStatement = LBServiceStatement.builder()
                .id(service.id)
                .lbInstanceStatement(instanceStatement)
                .build();
            lbManager.apply(serviceStatement);
        });
    }

    @Override
    public void deleteLBInstance(Long id, boolean skipException) {
        // queryObject(id) returns the service path that holds the object with this id. The first
        // instance's id must equal id, so an id of some other LB object, such as a pool, is
        // reported as not found.
        LBService service = lbManager.queryObject(id).orElseThrow(() ->
            new NotFoundException(COMMON_NOT_FOUND, "lb instance", id));
        if (service.lbInstances == null
            || service.lbInstances.size() == 0
            || !service.lbInstances.get(0).id.equals(id)) {
            throw new NotFoundException(COMMON_NOT_FOUND, "lb instance", id);
        }
        evictLBInstance(id, skipException);
    }

    @Override
    public void deleteAllLBInstanceOfCluster(Long clusterId, boolean skipException) {
        // Every instance whose external id is the cluster is evicted, and its local rows are
        // deleted after it.
        List<LBService> services = lbManager.queryObject(ODP_APP_NAME_FOR_LB, clusterId, LBObjectType.LB_INSTANCE);
        for (LBService service : services) {
            evictLBInstance(service.lbInstances.get(0).id, skipException);
        }
    }

    @Override
    @Transactional
    public void deleteAllLBInstanceMetaOfCluster(Long clusterId) {
        // Uses deleteMeta rather than evict, so only the LB manager's records and the local rows
        // are removed for each instance of the cluster.
        List<LBService> services = lbManager.queryObject(ODP_APP_NAME_FOR_LB, clusterId, LBObjectType.LB_INSTANCE);
        for (LBService service : services) {
            Long lbInstanceId = service.getLbInstances().get(0).getId();
            log.info("Will delete meta info of lb_instance(id={}) and it's children.", lbInstanceId);
            lbManager.deleteMeta(lbInstanceId);
            lbInstanceRepository.deleteAllByLbInstanceId(lbInstanceId);
        }
    }

    public List<ObproxyAddressAndPortWrapper> findLBAddressAndPort(ObproxyClusterEntity clusterEntity) {
        List<ObproxyAddressAndPortWrapper> addressAndPortWrappers = new ArrayList<>();
        List<LBInstance> instances = listLBInstance(clusterEntity.getId());
        for (LBInstance instance : instances) {
            ObproxyAddressAndPortWrapper addressAndPort = new ObproxyAddressAndPortWrapper();
            if (instance.config.containsKey("port")) {
                addressAndPort.setPort(Integer.parseInt(instance.config.get("port").toString()));
            }

            if (StringUtils.isNotBlank(instance.domainName)) {
                addressAndPort.setAddress(instance.domainName);
            } else if (instance.config.containsKey("vip")) {
                addressAndPort.setAddress(instance.config.get("vip").toString());
            }

            addressAndPortWrappers.add(addressAndPort);
        }

        // A cluster with no instances falls back to a single entry holding its own address and
        // port, so callers always get at least one entry.
        if (addressAndPortWrappers.size() == 0) {
            addressAndPortWrappers.add(new ObproxyAddressAndPortWrapper(
                clusterEntity.getAddress(), clusterEntity.getPort()));
        }

        return addressAndPortWrappers;
    }

    @Override
    public List<ObproxyAddressAndPortWrapper> findRealServerListOfLbInstance(Long lbServiceId, Long obproxyClusterId,
        Map config) {
        // A statement is built from the given config as in metadata registration, and the LB
        // manager looks the object up by that config rather than by id.
        LBServiceStatement lbServiceStatement = buildStatementByConfig(obproxyClusterId, lbServiceId, config);
        LBService lbServiceWithRealServerList = lbManager.queryObjectByConfig(lbServiceStatement);
        LBInstance lbInstance = convertLBInstance(lbServiceWithRealServerList);
        Map instanceConfig = lbInstance.getConfig();
        // "realServerList" is read from the merged instance and pool config, and an absent key
        // gives an empty result.
        List<String> realServerList = (List) instanceConfig.getOrDefault("realServerList", new ArrayList<>());
        log.info("Real server list of {}:{} is {}", config.get("vip"), config.get("port"), realServerList);
        return realServerList.stream().map(s -> {
            // Each entry is split by IPUtils.splitAddress; part 0 becomes the address and part 1
            // is parsed as the port.
            String[] split = IPUtils.splitAddress(s);
            return ObproxyAddressAndPortWrapper.builder()
                .address(split[0])
                .port(Integer.valueOf(split[1]))
                .build();
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<Long> addLBInstanceMetaOfCluster(Long obproxyClusterId,
        List<LBInstanceConfigParam> lbInstanceConfigParamList) {
        List<Long> resourcePoolIdList = new ArrayList<>();
        for (LBInstanceConfigParam param : lbInstanceConfigParamList) {
            Long resourcePoolId = addMeta(obproxyClusterId, param.getServiceId(), param.getConfig());
            resourcePoolIdList.add(resourcePoolId);
            LBService lbService = lbManager.queryObject(resourcePoolId).orElseThrow(() ->
                new NotFoundException(COMMON_NOT_FOUND, "lb resource pool", resourcePoolId));
            Long instanceId = lbService.getLbInstances().get(0).getId();

            ObproxyLBInstanceEntity lbInstanceEntity = ObproxyLBInstanceEntity.builder()
                .lbInstanceId(instanceId).obproxyClusterId(obproxyClusterId).build();
            lbInstanceRepository.saveAndFlush(lbInstanceEntity);
            log.info("Add obproxy_lb_instance meta success.");
        }
        return resourcePoolIdList;
    }

    /**
     * The id returned by lbManager.update is taken as the resource pool id, which
     * addLBInstanceMetaOfCluster then resolves to its instance.
     */
    private Long addMeta(Long obproxyClusterId, Long lbServiceId, Map config) {
        LBServiceStatement lbServiceStatement = buildStatementByConfig(obproxyClusterId, lbServiceId, config);
        return lbManager.update(lbServiceStatement);
    }

    /**
     * The service type of the given service decides which keys are kept. The same config is cut
     * into separate instance and pool info, both marked NORMAL with the cluster as external id.
     */
    private LBServiceStatement buildStatementByConfig(Long obproxyClusterId, Long lbServiceId, Map config) {
        LBService lbService = lbManager.queryObject(lbServiceId).orElseThrow(() ->
            new NotFoundException(COMMON_NOT_FOUND, "lb service", lbServiceId));
        String serviceType = lbService.getServiceType();

        Map validInstanceConfig = getValidConfigForLBObject(serviceType, LBObjectType.LB_INSTANCE, config);
        Map validResourcePoolConfig =
            getValidConfigForLBObject(serviceType, LBObjectType.LB_RESOURCE_POOL, config);

        LBResourcePoolStatement resourcePoolStatement = LBResourcePoolStatement.builder()
            .info(objectMapper.valueToTree(validResourcePoolConfig))
            .appName(ODP_APP_NAME_FOR_LB)
            .externalId(obproxyClusterId)
            .status(LBObjectStatus.NORMAL)
            .serviceType(serviceType)
            .build();
        LBInstanceStatement instanceStatement = LBInstanceStatement.builder()
            .info(objectMapper.valueToTree(validInstanceConfig))
            .appName(ODP_APP_NAME_FOR_LB)
            .externalId(obproxyClusterId)
            .status(LBObjectStatus.NORMAL)
            .resourcePool(resourcePoolStatement)
            .serviceType(serviceType)
            .build();
        return LBServiceStatement.builder()
            .id(lbServiceId)
            .lbInstanceStatement(instanceStatement)
            .serviceType(serviceType)
            .build();
    }

    private Map getValidConfigForLBObject(String serviceType, LBObjectType objectType, Map config) {
        // Only instance and pool objects are accepted. The service type must be one of the two
        // factory names, or IllegalArgumentException is thrown.
        illegalArgs(LBObjectType.LB_INSTANCE.equals(objectType)
                || LBObjectType.LB_RESOURCE_POOL.equals(objectType),
            COMMON_ILLEGAL_ARGUMENT, "LBObjectType for this method");
        if (OBLB_OBJECT_FACTORY_NAME.equals(serviceType)) {
            if (LBObjectType.LB_INSTANCE.equals(objectType)) {
                return validConfig(config, OBLB_INSTANCE_STATESET_KEY_LIST);
            } else if (LBObjectType.LB_RESOURCE_POOL.equals(objectType)) {
                return validConfig(config, OBLB_RESOURCE_POOL_STATESET_KEY_LIST);
            }
        } else if (SLB_OBJECT_FACTORY_NAME.equals(serviceType)) {
            if (LBObjectType.LB_INSTANCE.equals(objectType)) {
                // A missing "networkType" gives null and lands in the unsupported branch. For
                // example, "vpc" requires all seven VPC keys, while "classic" requires three.
                String networkType = (String) config.get("networkType");
                if ("classic".equals(networkType)) {
                    return validConfig(config, SLB_CLASSIC_INSTANCE_STATESET_KEY_LIST);
                } else if ("vpc".equals(networkType)) {
                    return validConfig(config, SLB_VPC_INSTANCE_STATESET_KEY_LIST);
                } else {
                    throw new IllegalArgumentException("Unsupported network type of SLB: " + networkType);
                }
            } else if (LBObjectType.LB_RESOURCE_POOL.equals(objectType)) {
                return validConfig(config, SLB_RESOURCE_POOL_STATESET_KEY_LIST);
            }
        } else {
            throw new IllegalArgumentException("Unsupported lb service type: " + serviceType);
        }

        return config;
    }

    private Map validConfig(Map config, List<String> checkList) {
        // Every listed key must be present, though its value may be null; otherwise the error
        // names the list. The result is a new map with only those keys: {vip, port, name} checked
        // against the OBLB instance list gives {vip, port}.
        boolean configValid = checkList.stream().allMatch(config::containsKey);
        illegalArgs(configValid, OBPROXY_LB_CONFIG_NOT_VALID, checkList);
        return checkList.stream().collect(Collectors.toMap(key -> key, config::get));
    }

    private void evictLBInstance(Long id, boolean skipException) {
        // Local rows are removed only after evict returns, so the rows and the LB object are
        // deleted in that order.
        lbManager.evict(id, skipException);
        lbInstanceRepository.deleteAllByLbInstanceId(id);
    }

    private LBInstance doAddLBInstance(ObproxyClusterEntity clusterEntity, LBInstanceConfigParam param) {
        LBInstance lbInstance;
        try {
            // If applying fails with an object id, that object is evicted with the flag set to
            // true and the exception is rethrown. On success the local row is saved with the
            // domain name and description from param.
            lbInstance = applyLBInstance(clusterEntity.getId(), param);
        } catch (LBServiceException e) {
            log.error("apply lb instance error for obproxy cluster: {}, lb objectId: {}", clusterEntity.getName(),
                e.getObjectId(), e);
            if (e.getObjectId() != null) {
                log.info("try to evict lb object: {}", e.getObjectId());
                lbManager.evict(e.getObjectId(), true);
            }
            throw e;
        }

        // add a lb instance entity to oceanbase ocp metadb
        ObproxyLBInstanceEntity lbInstanceEntity = ObproxyLBInstanceEntity.builder()
            .domainName(param.domainName)
            .lbInstanceId(lbInstance.id)
            .obproxyClusterId(clusterEntity.getId())
            .description(param.description)
            .build();
        lbInstanceRepository.saveAndFlush(lbInstanceEntity);

        return lbInstance;
    }

    private Long doAddLBResourcePool(ObproxyClusterEntity clusterEntity, LBInstance lbInstance, LBInstanceConfigParam
        param) {
        try {
            // On failure the failing object and, when known, the new instance are evicted, but
            // only if the exception carries an object id. The instance's local rows are deleted
            // whenever its id is known, so that doAddLBInstance's row does not remain.
            return applyLBResourcePool(clusterEntity.getId(), lbInstance, param);
        } catch (LBServiceException e) {
            log.error("apply resource pool error for obproxy cluster: {}, lb objectId: {}", clusterEntity.getName(),
                e.getObjectId(), e);
            if (e.getObjectId() != null) {
                log.info("try to evict lb object: {}", e.getObjectId());
                lbManager.evict(e.getObjectId(), true);
                if (lbInstance.id != null) {
                    log.info("try to evict lb instance: {}", lbInstance.id);
                    lbManager.evict(lbInstance.id, true);
                }
            }
            if (lbInstance.id != null) {
                lbInstanceRepository.deleteAllByLbInstanceId(lbInstance.id);
            }
            throw e;
        }
    }

    private LBInstance applyLBInstance(Long clusterId, LBInstanceConfigParam param) {
        // A config with no "name" gets a generated one, written into the caller's own map, so the
        // same map used for the pool afterwards carries it too. A null config gets no name.
        if (param.getConfig() != null && !param.getConfig().containsKey("name")) {
            param.getConfig().put("name", decorateLBInstanceName());
        }

        LBInstanceStatement instanceStatement = LBInstanceStatement.builder()
            .info(objectMapper.valueToTree(param.config))
            .appName(ODP_APP_NAME_FOR_LB)
            .externalId(clusterId)
            .build();
        // The instance statement has no id and sits under the service named by param.serviceId,
        // with the cluster as external id.
        LBServiceStatement serviceStatement = LBServiceStatement.builder()
            .id(param.serviceId)
            .lbInstanceStatement(instanceStatement)
            .build();
        return convertLBInstance(lbManager.apply(serviceStatement));
    }

    private Long applyLBResourcePool(Long clusterId, LBInstance lbInstance, LBInstanceConfigParam param) {
        // Pool info is the same param.config that was used for the instance, so both objects get
        // the full user config.
        LBResourcePoolStatement resourcePoolStatement = LBResourcePoolStatement.builder()
            .info(objectMapper.valueToTree(param.config))
            .externalId(clusterId)
            .appName(ODP_APP_NAME_FOR_LB)
            .build();
        LBInstanceStatement instanceStatement = LBInstanceStatement.builder()
            .id(lbInstance.id)
            .appName(ODP_APP_NAME_FOR_LB)
            .resourcePool(resourcePoolStatement)
            .build();
        LBServiceStatement serviceStatement = LBServiceStatement.builder()
            .id(lbInstance.lbService.id)
            .lbInstanceStatement(instanceStatement)
            .build();
        LBService service = lbManager.apply(serviceStatement);
        if (service.lbInstances == null
            || service.lbInstances.size() <= 0
            || service.lbInstances.get(0).lbResourcePools == null
            || service.lbInstances.get(0).lbResourcePools.size() <= 0) {
            // 0L is returned when the applied service has no instance or pool to read, and it is
            // stored as the instance's pool id.
            return 0L;
        }
        if (lbInstance.config == null) {
            lbInstance.config = new HashMap<>();
        }
        LBResourcePool resourcePool = service.lbInstances.get(0).lbResourcePools.get(0);
        // The pool's info is merged into the instance config, overwriting instance keys of the
        // same name, so callers see one combined config.
        lbInstance.config.putAll(objectMapper.convertValue(resourcePool.info, Map.class));
        return resourcePool.id;
    }

    private com.veldevel.ocp.core.model.obproxy.LBService convertLBService(
        com.veldevel.ocp.lb.manager.model.LBService service) {
        // Maps the manager's service to the API model. Info becomes a Map, serviceType becomes the
        // factory name, and error code and message are carried over.
        return com.veldevel.ocp.core.model.obproxy.LBService.builder()
            .id(service.id)
            .config(objectMapper.convertValue(service.info, Map.class))
            .serviceFactoryName(service.serviceType)
            .errorCode(service.errorCode)
            .errorMessage(service.errorMessage)
            .build();
    }

    private Template buildAddLBResourcesTaskTemplate(boolean withServers) {
        // Steps run as prepare, then the add-to-pool task bound to the server-ids context key when
        // withServers is true, then the finish task.
        TemplateBuilder builder = new TemplateBuilder();
        builder.name("Add load balance resources")
            .addNode(new PrepareObproxyLBTask());
        if (withServers) {
            builder.andThen(new AddObproxyToLBResourcePoolTask(),
                ContextKey.OBPROXY_SERVER_IDS);
        }
        builder.andThen(new FinishTask());
        return builder.build();
    }

    private String decorateLBInstanceName() {
        // A fixed prefix plus a random UUID, so generated instance names do not repeat.
        return "oceanbase-ocp-odp-" + UUID.randomUUID();
    }

    private LBInstance convertLBInstance(LBService service) {
        // A service with no instances gives null config and id and an empty serviceType. Pool info
        // is merged over instance info: instance {vip: a, port: 1} and pool {port: 2, mode: rpc}
        // give {vip: a, port: 2, mode: rpc}.
        Map config = null;
        Long id = null;
        String serviceType = "";
        if (service.lbInstances != null && service.lbInstances.size() > 0) {
            config = objectMapper.convertValue(service.lbInstances.get(0).info, Map.class);
            com.veldevel.ocp.lb.manager.model.LBInstance instance = service.lbInstances.get(0);
            serviceType = instance.serviceType;
            id = instance.id;
            if (instance.lbResourcePools != null && instance.lbResourcePools.size() > 0) {
                config.putAll(objectMapper.convertValue(instance.lbResourcePools.get(0).info, Map.class));
            }
        }
        return LBInstance.builder()
            .lbService(convertLBService(service))
            .serviceType(serviceType)
            .config(config)
            .id(id)
            .build();
    }


    private Map<String, String> buildObproxyServerInfo(ObproxyServerEntity serverEntity,
        String weight, ObproxyLBMode lbMode) {
        // Every value is a string. With mode SQL, sqlPort 3000 and weight "100", the result is
        // {port: "3000", ip, weight: "100", type: host kind}. A mode that is neither SQL nor RPC
        // leaves out the port key.
        HostEntity host = hostDaoManager.findHostEntity(serverEntity.getHostId());
        Map<String, String> info = new HashMap<>();
        if (ObproxyLBMode.SQL.equals(lbMode)) {
            info.put("port", serverEntity.getSqlPort().toString());
        } else if (ObproxyLBMode.RPC.equals(lbMode)) {
            info.put("port", serverEntity.getRpcPort().toString());
        }
        info.put("ip", serverEntity.getIp());
        info.put("weight", weight);
        info.put("type", host.getKind().toString());
        return info;
    }
}
