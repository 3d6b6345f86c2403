/*
 * Runs a simulated proxy server through an enable-SSL task chain and then a disable-SSL chain,
 * using one server, host and certificate group for both. After each run it checks the wallet files
 * on the host, the proxy's live settings, the stored parameter rows and the cluster's certificate
 * group. The certificate contents are stored encrypted, so the plain-text check on the host passes
 * only if the enable chain decrypts them with the configured key. The disable run starts from the
 * state the enable run left, so the two runs must stay in this order.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.certificate.FileType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyOperationSSLScenario;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.executor.SimulatedHost;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.internal.ObproxyParameterServiceImpl;
import com.veldevel.ocp.odpsdk.SimulatedProxy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Turning SSL on and off on a proxy server.
 */
class ObproxySslTaskTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyParameterServiceImpl obproxyParameterService;

    @Autowired
    private PropertyManager propertyManager;

    @Test
    void enableThenDisableSslOnAServer() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.RS_LIST);
        ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
        SimulatedProxy proxy = startProxy(server);
        CertificateGroupEntity group = certificateGroup();
        SimulatedHost host = SimulatedHost.of(server.getIp());
        // Wallet directory under the server's run path, with a trailing slash so the file names
        // below can be appended directly, e.g. runPath + "/wallet/" + "ca.pem".
        String wallet = server.getRunPath() + "/wallet/";

        // The context carries the cluster, server and group ids and the scenario, and every task
        // in the chain reads from this one object.
        Context context = sslContext(server, group.getId(), ObproxyOperationSSLScenario.ENABLE);
        assertThat(run(new TemplateBuilder().name("Enable obproxy ssl")
                .addNode(new PrepareEnableObProxyClusterSSLTask()).andThen(new UpdateObProxyClusterSSLGroupTask())
                .andThen(new PrepareEnableObProxyServerSSLTask()).andThen(new UploadSSLFileToObProxyServerTask())
                .andThen(new EnableObProxyServerSSLAuthTask()).andThen(new UpdateObProxySSLParamMetaTask())
                .andThen(new UpdateObproxyStatusTask()), context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        // The key file arrives in plain text ("key of " plus the group name), while
        // certificateGroup stored it AES-encrypted.
        assertThat(host.readFile(wallet + "proxy-key.pem")).isEqualTo("key of " + group.getName());
        assertThat(proxy.getSecurityConfig().getCaPath()).isEqualTo(wallet + "ca.pem");
        // The SSL switches are checked on both the running proxy and the stored parameters.
        assertSsl(server, proxy, "true");
        assertThat(obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getCertificateGroup().getId())
                .isEqualTo(group.getId());

        // The disable context still sets a CERTIFICATE_GROUP_ID entry, 0L, rather than leaving the
        // key out, and the check below expects the cluster's group to be null afterwards.
        context = sslContext(server, 0L, ObproxyOperationSSLScenario.DISABLE);
        assertThat(run(new TemplateBuilder().name("Disable obproxy ssl")
                .addNode(new PrepareOperateOdpClusterTask()).andThen(new PrepareDisableOdpServerSSLTask())
                .andThen(new DisableObProxyServerSSLAuthTask()).andThen(new RemoveObProxySSLFileTask())
                .andThen(new UpdateObProxyClusterSSLGroupTask()).andThen(new UpdateObProxySSLParamMetaTask())
                .andThen(new UpdateObproxyStatusTask()), context).getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);

        // The CA file that the enable run placed on the host must be gone.
        assertThat(host.exists(wallet + "ca.pem")).isFalse();
        assertSsl(server, proxy, "false");
        assertThat(obproxyDaoManager.nullSafeGetCluster(cluster.getId()).getCertificateGroup()).isNull();
    }

    /**
     * Checks that both SSL switches hold the same value, "true" or "false", on the proxy and in
     * metadata, and that the server ended RUNNING.
     */
    private void assertSsl(ObproxyServerEntity server, SimulatedProxy proxy, String value) {
        assertThat(proxy.getValue("enable_client_ssl")).isEqualTo(value);
        assertThat(proxy.getValue("enable_server_ssl")).isEqualTo(value);
        // Only rows at the cluster's current parameter version are compared, so rows written by
        // the earlier run at older versions do not break the exact-match check; any extra row at
        // the current version would fail it.
        Long version = obproxyDaoManager.nullSafeGetCluster(server.getCluster().getId()).getParameterVersion();
        assertThat(obproxyParameterService.listObproxyParameters(server.getCluster().getId()))
                .filteredOn(p -> p.getVersion().equals(version)).extracting(ObproxyParameterEntity::getName,
                        ObproxyParameterEntity::getValue)
                .containsExactlyInAnyOrder(tuple("enable_client_ssl", value), tuple("enable_server_ssl", value));
        assertThat(obproxyDaoManager.nullSafeGetServer(server.getId()).getStatus())
                .isEqualTo(ObproxyServerStatus.RUNNING);
    }

    private CertificateGroupEntity certificateGroup() {
        CertificateGroupEntity group = new CertificateGroupEntity();
        group.setName(unique("certificates"));
        persist(group);
        // Builds the AES encryptor from the configured certificate secret, which is itself decoded
        // first, so stored contents match what the tasks expect to decrypt.
        Encryptors.AesEncryptor encryptor = new Encryptors.AesEncryptor(
                Encryptors.caesarBase64().decrypt(propertyManager.getCertificateEncryptSecretKey()));
        // Indexed by FileType ordinal: ordinal 0 gets "ca of ", 1 "certificate of ", 2 "key of ".
        // This relies on the enum's order and size; a fourth constant would index past the array.
        String[] contents = {"ca of ", "certificate of ", "key of "};
        for (FileType type : FileType.values()) {
            CertificateFileEntity file = new CertificateFileEntity();
            file.setGroup(group);
            file.setFileType(type);
            // Each content is prefixed text plus the unique group name, e.g. "key of " + name, so
            // the host file can be traced back to this group.
            file.setContent(encryptor.encrypt(contents[type.ordinal()] + group.getName()));
            persist(file);
        }
        return group;
    }

    private static Context sslContext(ObproxyServerEntity server, Long groupId, ObproxyOperationSSLScenario scenario) {
        Context context = new Context();
        context.put(ContextKey.OBPROXY_CLUSTER_ID, server.getCluster().getId());
        context.put(ContextKey.OBPROXY_SERVER_ID, server.getId());
        context.put(ContextKey.CERTIFICATE_GROUP_ID, groupId);
        context.put(ContextKey.OBPROXY_OPERATION_SSL_SCENARIO, scenario);
        return context;
    }
}
