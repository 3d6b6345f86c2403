/*
 * Base for Spring Boot integration tests of proxy operations. It creates metadata rows through JPA
 * and the services: hosts, proxy clusters and servers, OB clusters and their links, LB services
 * and client LB apps. It also brings up matching simulated hosts, OB clusters and proxies. Names,
 * IPs and cluster ids all come from one static counter, so they do not repeat within a JVM run.
 * Each row is persisted in its own transaction, so the returned entities are detached and later
 * changes need a merge. Tasks are submitted and then polled until they leave RUNNING.
 */
package com.veldevel.ocp.obproxyops;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.common.lang.pattern.InterruptibleRetryer;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.obproxy.LBInstance;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.engine.repository.TaskInstanceRepository;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.lb.manager.LBManager;
import com.veldevel.ocp.lb.manager.model.LBObjectType;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo.ObproxyLoadBalanceAddressGroupInfo.ObproxyLoadBalanceAddressInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo.ObproxyLoadBalanceAddressGroupInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceInfo;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.internal.app.ObproxyLoadBalanceServiceImpl;
import com.veldevel.ocp.obproxyops.internal.lb.ObproxyLbServiceImpl;
import com.veldevel.ocp.obproxyops.lb.param.LBInstanceConfigParam;
import com.veldevel.ocp.obproxyops.lb.param.LBServiceConfigParam;
import com.veldevel.ocp.obsdk.SimulatedObCluster;
import com.veldevel.ocp.odpsdk.ConnectProperties;
import com.veldevel.ocp.odpsdk.OdpOperatorFactory;
import com.veldevel.ocp.odpsdk.SimulatedProxy;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import jakarta.persistence.EntityManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Metadata and simulated hosts for tests: every call makes new rows, names and addresses, so tests
 * sharing the database and the simulated world do not meet.
 */
@SpringBootTest
public abstract class ObproxyTestSupport {

    /**
     * Shared by all subclasses and all test instances in the JVM. It starts at 10, so the first
     * value handed out is 11. Every helper that needs a new name, IP or id takes the next value
     * from here.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(10);

    /**
     * Set as the server version, as the cluster's min and max version and in the install path.
     * Tests also compare mapped models against it.
     */
    protected static final String VERSION = "4.2.3.0";

    @Autowired
    protected EntityManager entityManager;

    @Autowired
    protected TransactionTemplate transactionTemplate;

    @Autowired
    protected TaskInstanceManager taskInstanceManager;

    @Autowired
    protected TaskInstanceRepository taskInstanceRepository;

    @Autowired
    protected CredentialService credentialService;

    @Autowired
    protected ObproxyDaoManager obproxyDaoManager;

    @Autowired
    protected ObproxyLbServiceImpl obproxyLbService;

    @Autowired
    protected LBManager lbManager;

    @Autowired
    protected ObproxyLoadBalanceServiceImpl loadBalanceService;

    /**
     * Appends the next counter value, so unique("host") might give host11. An empty prefix gives a
     * bare number, which tests use to build distinct version strings.
     */
    protected static String unique(String prefix) {
        return prefix + SEQUENCE.incrementAndGet();
    }

    /**
     * Persists in a transaction of its own and returns the same instance, which callers then read
     * ids from. Once the transaction ends the entity is detached, so later setter calls are not
     * saved unless merged, as lbServer and proxyCluster do.
     */
    protected <T> T persist(T entity) {
        return transactionTemplate.execute(status -> {
            entityManager.persist(entity);
            return entity;
        });
    }

    /**
     * Runs any supplier in a transaction and returns its result. Here it is used mainly to merge
     * detached entities.
     */
    protected <T> T inTransaction(Supplier<T> supplier) {
        return transactionTemplate.execute(status -> supplier.get());
    }

    /**
     * Each call also persists a new IDC. Its name idc-a repeats, but each call makes a separate
     * row, and the name later shows up as proxy_idc_name in start options.
     */
    protected HostEntity host() {
        IdcEntity idc = new IdcEntity();
        idc.setName("idc-a");
        HostEntity host = new HostEntity();
        host.setName(unique("host"));
        int n = SEQUENCE.incrementAndGet();
        host.setInnerIpAddress("10.0." + n / 250 + "." + n % 250);
        host.setKind("PHYSICAL");
        host.setArchitecture("x86_64");
        // The lookup runs outside a transaction. The VPC with id 1 must already be in the test
        // database, or find returns null.
        host.setVpc(entityManager.find(VpcEntity.class, 1L));
        // The IDC is persisted first, so the host refers to a stored row when it is persisted
        // itself.
        host.setIdc(persist(idc));
        return persist(host);
    }

    protected ObproxyClusterEntity cluster(ObproxyWorkMode workMode) {
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName(unique("odp"));
        cluster.setWorkMode(workMode);
        cluster.setCreatorId(1L);
        cluster.setMinVersion(VERSION);
        cluster.setMaxVersion(VERSION);
        cluster.setVpc(entityManager.find(VpcEntity.class, 1L));
        return persist(cluster);
    }

    /**
     * The server copies the host's id and IP and uses SQL port 2883 and exporter port 2884. The
     * exporter port reappears as prometheus_listen_port in start options.
     */
    protected ObproxyServerEntity server(ObproxyClusterEntity cluster, HostEntity host, ObproxyServerStatus status) {
        ObproxyServerEntity server = new ObproxyServerEntity();
        server.setCluster(cluster);
        server.setHostId(host.getId());
        server.setIp(host.getInnerIpAddress());
        server.setSqlPort(2883);
        server.setExporterPort(2884);
        server.setVersion(VERSION);
        server.setStatus(status);
        server.setRunUser("admin");
        server.setRunPath("/home/admin/obproxy");
        server.setInstallPath("/opt/obproxy-" + VERSION);
        // Version 0 marks a server that has had no parameter refresh. The parameter tests expect
        // it to become 1 after a successful change.
        server.setParameterVersion(0L);
        return persist(server);
    }

    /**
     * A running OB cluster row with its sys tenant and the given rootserver JSON, and its simulated
     * cluster whose sys root password is in the credential store.
     */
    protected ObClusterEntity obCluster(String rootServerJson) {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName(unique("ob"));
        // The OB cluster id also comes from the counter. The simulated cluster below is created
        // under the same name and id, so tests do not share one.
        cluster.setObClusterId((long) SEQUENCE.incrementAndGet());
        cluster.setObVersion("4.2.1.0");
        cluster.setType("PRIMARY");
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setRootServerJson(rootServerJson);
        cluster.setVpc(entityManager.find(VpcEntity.class, 1L));
        // Persisted before the sys tenant so the tenant can refer to it. Adding the tenant to
        // getTenants keeps the returned detached entity consistent without reloading it.
        persist(cluster);
        ObTenantEntity sys = new ObTenantEntity();
        sys.setName("sys");
        sys.setCluster(cluster);
        cluster.getTenants().add(persist(sys));
        // The simulated sys root user and the stored credential get the same password. A
        // connection made with the stored credential therefore matches the simulated user.
        SimulatedObCluster.create(cluster.getName(), cluster.getObClusterId()).addUser("sys", "root", "Root#1");
        storeObPassword(cluster, "root", "Root#1");
        return cluster;
    }

    /**
     * Puts the password of a sys tenant user of the OB cluster in the credential store.
     */
    protected void storeObPassword(ObClusterEntity cluster, String username, String password) {
        // The credential is described by cluster id, cluster name, the sys tenant and the user;
        // only its own name is new on each call.
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setName(unique("credential"));
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username(username).password(password).build());
        credentialService.createOrReplaceCredential(param);
    }

    /**
     * Links the proxy cluster to the OB cluster by name and OB cluster id, with user proxyro.
     * Building start options for an RS_LIST cluster fails once it has more than one such link.
     */
    protected ObLinkEntity link(ObproxyClusterEntity cluster, ObClusterEntity obCluster) {
        ObLinkEntity link = new ObLinkEntity();
        link.setObproxyCluster(cluster);
        link.setObClusterName(obCluster.getName());
        link.setObClusterId(obCluster.getObClusterId());
        link.setUsername("proxyro");
        return persist(link);
    }

    /**
     * Gives the OB cluster a root server at a new IP and points the proxy's rootservice list at it.
     */
    protected void pointAt(SimulatedProxy proxy, ObClusterEntity obCluster) {
        ObServerEntity server = new ObServerEntity();
        int n = SEQUENCE.incrementAndGet();
        // The root server gets the next counter value on the 10.1 network; for example n = 500
        // gives 10.1.2.0.
        server.setIp("10.1." + n / 250 + "." + n % 250);
        server.setSqlPort(2881);
        server.setCluster(obCluster);
        persist(server);
        // Both parameters are set only on the running simulated proxy. The server row added above
        // is the only metadata this method writes.
        proxy.setParameter(OdpParameter.builder().name("rootservice_cluster_name").value(obCluster.getName()).build());
        proxy.setParameter(OdpParameter.builder().name("rootservice_list").value(server.getIp() + ":2881").build());
    }

    /**
     * Installs and starts the server's proxy on its simulated host and sets its root@proxysys password
     * to the one the credential store gives for its cluster.
     */
    protected SimulatedProxy startProxy(ObproxyServerEntity server) {
        SimulatedHost host = SimulatedHost.of(server.getIp());
        host.installPackage("obproxy-ce", server.getVersion(), server.getInstallPath());
        host.mkdirs(server.getRunPath());
        host.startObproxy(server.getInstallPath(), server.getRunPath(), server.getRunUser(),
                server.getCluster().getName(), server.getSqlPort(), null);
        // Right after start, this connects as root@proxysys with an empty password and sets
        // obproxy_sys_password. The new password is the cluster's ODP password from the credential
        // store, so service code that logs in with stored credentials matches the proxy.
        OdpOperatorFactory.create(ConnectProperties.builder().address(server.getIp()).port(server.getSqlPort())
                .username("root@proxysys").password("").build())
                .setParameter("obproxy_sys_password", credentialService.acquireOdpPassword(server.getCluster().getName()));
        // orElseThrow fails the test at once if no simulated proxy listens at the server's IP and
        // SQL port.
        return SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
    }

    protected TaskInstance run(TemplateBuilder template, Context context) {
        // Submits the built template as a manual task and blocks until it ends.
        return waitForEnd(taskInstanceManager.submitManualTask(template.build(), context));
    }

    protected TaskInstance waitForEnd(TaskInstance task) {
        // Retries the status check through InterruptibleRetryer with the arguments 1 and 60 and
        // asserts the last result. A task still RUNNING at the end fails the test, and any other
        // status counts as ended.
        assertThat(InterruptibleRetryer.callWithLastResult(
                () -> taskInstanceRepository.findById(task.getId()).orElseThrow().getStatus() != TaskStatus.RUNNING,
                1, 60)).isTrue();
        // Reads the task again so the returned instance carries its final status, not the one seen
        // while polling.
        return taskInstanceRepository.findById(task.getId()).orElseThrow();
    }

    /**
     * A RUNNING server of the cluster on a new host, with the given LB status.
     */
    protected ObproxyServerEntity lbServer(ObproxyClusterEntity cluster, ObproxyLBStatus lbStatus) {
        // server() returns a detached row, so the LB status set here is saved by a merge in a new
        // transaction. The merged copy is the one returned.
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
        server.setLbStatus(lbStatus);
        return inTransaction(() -> entityManager.merge(server));
    }

    /**
     * A new OBLB service with one instance and pool for the cluster at a new vip, port 3306, plus {@code extra}.
     */
    protected LBInstance lbInstance(ObproxyClusterEntity cluster, Map<String, Object> extra) {
        // Every call adds a separate LB service of factory oblbObjectFactory with an empty config,
        // so no two instances share a service.
        LBServiceConfigParam service = new LBServiceConfigParam();
        service.setServiceFactoryName("oblbObjectFactory");
        service.setConfig(Map.of());
        LBInstanceConfigParam param = new LBInstanceConfigParam();
        param.setServiceId(obproxyLbService.addLBService(service).getId());
        int n = SEQUENCE.incrementAndGet();
        // extra is copied into a mutable map so that vip and port can be added. Any vip or port
        // keys in extra are overwritten.
        param.setConfig(new HashMap<>(extra));
        // The vip follows the same counter scheme as host IPs, on the 10.1 network.
        param.getConfig().put("vip", "10.1." + n / 250 + "." + n % 250);
        param.getConfig().put("port", 3306);
        return obproxyLbService.addLBInstance(cluster, param);
    }

    /**
     * The weights of the server's resources in the LB, one per pool it is in.
     */
    protected List<String> weights(ObproxyServerEntity server) {
        // Asks the LB manager for odp objects with this server's id as LB resources. From each
        // result it reads the weight of the first resource, of the first pool, of the first
        // instance. An object with no instance, pool or resource makes get(0) throw. A missing
        // weight gives an empty string through Jackson's path and asText.
        return lbManager.queryObject("odp", server.getId(), LBObjectType.LB_RESOURCE).stream()
                .map(s -> s.lbInstances.get(0).lbResourcePools.get(0).lbResources.get(0).info.path("weight").asText())
                .collect(Collectors.toList());
    }

    /**
     * A new client-side LB app of the cluster, one address group (ips and SQL ports) per list.
     */
    @SafeVarargs
    protected final ObproxyLoadBalanceApp lbApp(ObproxyClusterEntity cluster, List<ObproxyServerEntity>... groups) {
        // Each varargs list becomes one address group, in order, and each server becomes one
        // address of its IP and SQL port. An empty list gives an empty group.
        ObproxyLoadBalanceInfo info = new ObproxyLoadBalanceInfo();
        info.setAddressGroupList(Arrays.stream(groups).map(servers -> {
            ObproxyLoadBalanceAddressGroupInfo group = new ObproxyLoadBalanceAddressGroupInfo();
            group.setAddressList(servers.stream().map(server -> {
                ObproxyLoadBalanceAddressInfo address = new ObproxyLoadBalanceAddressInfo();
                address.setHost(server.getIp());
                address.setPort(server.getSqlPort());
                return address;
            }).collect(Collectors.toList()));
            return group;
        }).collect(Collectors.toList()));
        CreateLoadBalanceAppParam param = new CreateLoadBalanceAppParam();
        // A new name on each call, so several apps can be created for one cluster.
        param.setName(unique("app"));
        param.setLoadBalanceInfo(info);
        return loadBalanceService.createLoadBalanceApp(cluster.getId(), param);
    }
}
