// Stand-in for the load-balancer manager: LB services, instances, resource pools and resources kept in memory.
package com.veldevel.ocp.lb.manager;

import static com.veldevel.ocp.lb.manager.model.LBObjectType.LB_INSTANCE;
import static com.veldevel.ocp.lb.manager.model.LBObjectType.LB_RESOURCE;
import static com.veldevel.ocp.lb.manager.model.LBObjectType.LB_RESOURCE_POOL;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldevel.ocp.core.exception.LBServiceException;
import com.veldevel.ocp.lb.manager.model.LBInstance;
import com.veldevel.ocp.lb.manager.model.LBInstanceStatement;
import com.veldevel.ocp.lb.manager.model.LBObjectStatus;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.lb.manager.model.LBResource;
import com.veldevel.ocp.lb.manager.model.LBResourcePool;
import com.veldevel.ocp.lb.manager.model.LBResourcePoolStatement;
import com.veldevel.ocp.lb.manager.model.LBResourceStatement;
import com.veldevel.ocp.lb.manager.model.LBService;
import com.veldevel.ocp.lb.manager.model.LBServiceStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * One tree of objects: service, instance, resource pool, resource. An object stays on the simulated LB
 * until evicted; {@code managed} says whether the manager's metadata holds it too, and every query by id
 * or app name reads the metadata only. deleteMeta drops the metadata of an instance and its children;
 * update, or a create whose identity keys match an unmanaged object on the LB, takes it back.
 * Answers are copies shaped as the path from the service down to the objects asked for.
 */
@Slf4j
@Service
@SuppressWarnings({"unchecked", "rawtypes"})
public class LBManager {

    /**
     * Per factory, the info keys each object type must carry; the same keys identify an object on the LB.
     */
    private static final Map<String, Map<LBObjectType, List<String>>> FACTORY_KEYS = Map.of(
        "oblbObjectFactory", Map.of(LB_INSTANCE, List.of("vip", "port"), LB_RESOURCE_POOL, List.of("vip", "port"),
            LB_RESOURCE, List.of("ip", "port")),
        "slbObjectFactory", Map.of(LB_INSTANCE, List.of("lbId", "vip", "networkType"),
            LB_RESOURCE_POOL, List.of("port", "rsPool"), LB_RESOURCE, List.of("ip", "port")));

    private final Map<Long, Node> objects = new LinkedHashMap<>();
    private long nextId = 1;

    /**
     * Creates the objects without id and changes those with one. A failure leaves what was created in
     * place, records the error on the service and names the first object created in the exception.
     */
    public synchronized LBService apply(LBServiceStatement statement) {
        long firstNewId = nextId;
        Node service = null;
        try {
            service = upsert(null, null, statement.getId(), statement.getInfo(), null, null, null,
                statement.getBeanName() != null ? statement.getBeanName() : statement.getServiceType());
            Node touched = check(service);
            List<Node> resources = new ArrayList<>();
            LBInstanceStatement instance = statement.getLbInstanceStatement();
            if (instance != null) {
                touched = check(upsert(service, LB_INSTANCE, instance.getId(), instance.getInfo(),
                    instance.getAppName(), instance.getExternalId(), instance.getStatus(), instance.getServiceType()));
                LBResourcePoolStatement pool = instance.getResourcePool();
                if (pool != null) {
                    touched = check(upsert(touched, LB_RESOURCE_POOL, pool.getId(), pool.getInfo(), pool.getAppName(),
                        pool.getExternalId(), pool.getStatus(), pool.getServiceType()));
                    for (LBResourceStatement resource : Optional.ofNullable(pool.getLbResources())
                        .orElse(List.of())) {
                        resources.add(check(upsert(touched, LB_RESOURCE, resource.getId(), resource.getInfo(),
                            resource.getAppName(), resource.getExternalId(), null, null)));
                    }
                }
            }
            service.errorCode = null;
            service.errorMessage = null;
            return path(touched, resources);
        } catch (IllegalArgumentException e) {
            if (service != null) {
                service.errorCode = "LB_APPLY_FAILED";
                service.errorMessage = e.getMessage();
            }
            throw new LBServiceException(nextId > firstNewId ? firstNewId : null, e.getMessage(), e);
        }
    }

    /**
     * Records the service's instance and its pool in the metadata only, taking over the objects on the
     * LB with the same identity keys; returns the pool id.
     */
    public synchronized Long update(LBServiceStatement statement) {
        Node service = upsert(null, null, statement.getId(), null, null, null, null, statement.getServiceType());
        LBInstanceStatement instance = statement.getLbInstanceStatement();
        LBResourcePoolStatement pool = instance.getResourcePool();
        Node instanceNode = upsert(service, LB_INSTANCE, instance.getId(), instance.getInfo(), instance.getAppName(),
            instance.getExternalId(), instance.getStatus(), instance.getServiceType());
        return upsert(instanceNode, LB_RESOURCE_POOL, pool.getId(), pool.getInfo(), pool.getAppName(),
            pool.getExternalId(), pool.getStatus(), pool.getServiceType()).id;
    }

    /**
     * Removes the object and its children from the LB and the metadata.
     */
    public synchronized void evict(Long objectId, boolean skipException) {
        Node node = objects.get(objectId);
        if (node == null) {
            if (skipException) {
                log.warn("LB object {} does not exist, nothing to evict", objectId);
                return;
            }
            throw new LBServiceException(objectId, "LB object does not exist: " + objectId, null);
        }
        log.info("evict LB object {} and its children", objectId);
        subtree(node).forEach(n -> objects.remove(n.id));
        if (node.parent != null) {
            node.parent.children.remove(node);
        }
    }

    /**
     * Drops the metadata of the instance and its children; they stay on the LB.
     */
    public synchronized void deleteMeta(Long lbInstanceId) {
        log.info("delete meta of LB instance {} and its children", lbInstanceId);
        managed(lbInstanceId).ifPresent(instance -> subtree(instance).forEach(n -> n.managed = false));
    }

    public synchronized Optional<LBService> queryObject(Long objectId) {
        return managed(objectId).map(n -> path(n, List.of()));
    }

    public synchronized List<LBService> queryObject(String appName, Long externalId, LBObjectType type) {
        return objects.values().stream()
            .filter(n -> n.managed && n.type == type && Objects.equals(n.appName, appName)
                && Objects.equals(n.externalId, externalId))
            .map(n -> path(n, List.of()))
            .collect(Collectors.toList());
    }

    public synchronized List<LBService> queryObject(Long resourcePoolId, Long externalId, LBObjectType type) {
        return managed(resourcePoolId).stream()
            .flatMap(pool -> pool.children.stream())
            .filter(n -> n.managed && n.type == type && Objects.equals(n.externalId, externalId))
            .map(n -> path(n, List.of()))
            .collect(Collectors.toList());
    }

    /**
     * Finds the instance on the LB (managed or not) by the identity keys of the statement's instance
     * info; its info gets "realServerList", the "ip:port" of every resource below it.
     */
    public synchronized LBService queryObjectByConfig(LBServiceStatement statement) {
        JsonNode info = statement.getLbInstanceStatement().getInfo();
        Node instance = managed(statement.getId()).stream()
            .flatMap(service -> service.children.stream())
            .filter(n -> sameIdentity(n, info))
            .findFirst()
            .orElseThrow(() -> new LBServiceException(null, "No LB instance with " + info, null));
        LBService service = path(instance, List.of());
        ArrayNode realServers = ((ObjectNode) service.lbInstances.get(0).info).putArray("realServerList");
        subtree(instance).filter(n -> n.type == LB_RESOURCE)
            .forEach(r -> realServers.add(r.info.path("ip").asText() + ":" + r.info.path("port").asText()));
        return service;
    }

    /**
     * Every service with the whole managed tree below it.
     */
    public synchronized List<LBService> listAllService() {
        return objects.values().stream()
            .filter(n -> n.type == null)
            .map(n -> (LBService) tree(n))
            .collect(Collectors.toList());
    }

    private Node upsert(Node parent, LBObjectType type, Long id, JsonNode info, String appName, Long externalId,
        LBObjectStatus status, String serviceType) {
        Node node;
        if (id != null) {
            node = managed(id).filter(n -> n.type == type && n.parent == parent).orElseThrow(() ->
                new IllegalArgumentException("No " + (type == null ? "LB service" : type) + " with id " + id));
        } else {
            node = parent == null ? null : parent.children.stream()
                .filter(n -> !n.managed && n.type == type && sameIdentity(n, info))
                .findFirst().orElse(null);
            if (node == null) {
                node = new Node();
                node.id = nextId++;
                node.type = type;
                node.parent = parent;
                node.status = LBObjectStatus.NORMAL;
                node.serviceType = parent == null ? null : parent.serviceType;
                objects.put(node.id, node);
                if (parent != null) {
                    parent.children.add(node);
                }
            }
            node.managed = true;
        }
        node.info = info == null ? node.info : info.deepCopy();
        node.appName = appName == null ? node.appName : appName;
        node.externalId = externalId == null ? node.externalId : externalId;
        node.status = status == null ? node.status : status;
        node.serviceType = serviceType == null ? node.serviceType : serviceType;
        return node;
    }

    private Node check(Node node) {
        Map<LBObjectType, List<String>> keys = FACTORY_KEYS.get(node.serviceType);
        if (keys == null) {
            throw new IllegalArgumentException("Unknown LB object factory: " + node.serviceType);
        }
        List<String> missing = node.type == null ? List.of() : keys.get(node.type).stream()
            .filter(k -> node.info == null || !node.info.hasNonNull(k))
            .collect(Collectors.toList());
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException(node.type + " " + node.id + " lacks " + missing);
        }
        return node;
    }

    private boolean sameIdentity(Node node, JsonNode info) {
        List<String> keys = FACTORY_KEYS.getOrDefault(node.serviceType, Map.of()).get(node.type);
        return keys != null && info != null && node.info != null && keys.stream()
            .allMatch(k -> info.hasNonNull(k) && info.path(k).asText().equals(node.info.path(k).asText()));
    }

    private Optional<Node> managed(Long id) {
        return Optional.ofNullable(id).map(objects::get).filter(n -> n.managed);
    }

    private Stream<Node> subtree(Node node) {
        return Stream.concat(Stream.of(node), node.children.stream().flatMap(this::subtree));
    }

    /**
     * The path from the service down to the node, with the given children below the node.
     */
    private LBService path(Node node, List<Node> leaves) {
        List below = leaves.stream().map(n -> model(n, new ArrayList<>())).collect(Collectors.toList());
        for (Node n = node; n != null; n = n.parent) {
            below = new ArrayList<>(List.of(model(n, below)));
        }
        return (LBService) below.get(0);
    }

    private Object tree(Node node) {
        return model(node, node.children.stream().filter(n -> n.managed).map(this::tree)
            .collect(Collectors.toList()));
    }

    private Object model(Node node, List children) {
        JsonNode info = node.info == null ? null : node.info.deepCopy();
        if (node.type == null) {
            LBService service = new LBService();
            service.id = node.id;
            service.serviceType = node.serviceType;
            service.info = info;
            service.errorCode = node.errorCode;
            service.errorMessage = node.errorMessage;
            service.lbInstances = children;
            return service;
        } else if (node.type == LB_INSTANCE) {
            LBInstance instance = new LBInstance();
            instance.id = node.id;
            instance.serviceType = node.serviceType;
            instance.info = info;
            instance.lbResourcePools = children;
            return instance;
        } else if (node.type == LB_RESOURCE_POOL) {
            LBResourcePool pool = new LBResourcePool();
            pool.id = node.id;
            pool.info = info;
            pool.lbResources = children;
            return pool;
        }
        LBResource resource = new LBResource();
        resource.id = node.id;
        resource.info = info;
        return resource;
    }

    /**
     * One object; a service has no type.
     */
    private static class Node {

        private Long id;
        private LBObjectType type;
        private Node parent;
        private final List<Node> children = new ArrayList<>();
        private boolean managed;
        private String serviceType;
        private JsonNode info;
        private String appName;
        private Long externalId;
        private LBObjectStatus status;
        private String errorCode;
        private String errorMessage;
    }
}
