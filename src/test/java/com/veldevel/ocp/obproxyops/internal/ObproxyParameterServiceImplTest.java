/*
 * Exercises ObproxyParameterServiceImpl against running simulated proxies. It covers the parameter
 * dictionary, taken from version metadata or from the info table. It checks live values merged
 * across servers, and changes, deletes and refreshes run as tasks, comparing what reached each
 * proxy with what metadata records, and the refusal of bad changes. It also covers the template
 * life cycle, built-in templates, and parameter metadata saved from rpm files built on the fly.
 * Helpers at the end start proxies, build parameters and requests, and write the rpm.
 */
package com.veldevel.ocp.obproxyops.internal;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.veldevel.ocp.core.constant.obproxy.ObproxyParameterType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaVersionAssociationEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterMetaVersionAssociationRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.model.TaskStatus;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameter;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplate;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterValue;
import com.veldevel.ocp.obproxyops.model.ParameterInfo;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.LevelObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.QueryObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.RefreshObproxyServerParameterParam;
import com.veldevel.ocp.odpsdk.SimulatedProxy;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveOutputStream;
import org.apache.commons.compress.archivers.cpio.CpioConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.mock.web.MockMultipartFile;

/**
 * Proxy parameters, parameter templates and parameter metadata, through the parameter service.
 */
class ObproxyParameterServiceImplTest extends ObproxyTestSupport {

    @Autowired
    private ObproxyParameterServiceImpl service;
    @Autowired
    private RpmExtractListener rpmExtractListener;
    @Autowired
    private ObproxyParameterMetaVersionAssociationRepository associationRepository;
    @Autowired
    private ObproxyServerRepository serverRepository;

    @Test
    void parameterDictionaryFromVersionMetadataElseFromInfoTable() {
        // An open-ended range: "[ 7200, ]" is expected to give min 7200 and an empty max.
        ObproxyParameterMetaEntity shown = meta(unique("p_meta"), ObproxyParameterType.INT, "[ 7200, ]");
        // proxy_id is tied to the version like the other entry, yet it must not be listed.
        ObproxyParameterMetaEntity hidden = meta("proxy_id", ObproxyParameterType.INT, "[0,8191]");
        // A version with a release suffix. The dictionary reports only the part before the first
        // dash as its version.
        String version = "4.3.2." + unique("") + "-3.el7";
        persist(ObproxyParameterMetaVersionAssociationEntity.builder().version(version)
                .parameterMetaIdList(List.of(shown.getId().toString(), hidden.getId().toString())).build());

        assertThat(service.listObproxyParameterInfo(null, version))
                .extracting(ParameterInfo::getName, ParameterInfo::getMinValue, ParameterInfo::getMaxValue,
                        ParameterInfo::getVersion)
                .containsExactly(tuple(shown.getName(), "7200", "", version.split("-")[0]));

        // No association exists for 3.9.0, so the info table is used. The 3.0.0 entry is listed
        // and the 4.0.0 entry is not, so entries newer than the requested version are dropped.
        String older = unique("p_info");
        String newer = unique("p_info");
        info(older, "3.0.0");
        info(newer, "4.0.0");
        assertThat(service.listObproxyParameterInfo(null, "3.9.0")).extracting(ParameterInfo::getName)
                .contains(older).doesNotContain(newer);
    }

    @Test
    void liveParametersMergedAcrossServers() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        // Two freshly started proxies. Only the first gets syslog_level DEBUG, and the second
        // keeps INFO.
        List<ObproxyServerEntity> servers = proxies(cluster, 2);
        proxy(servers.get(0)).setParameter(global("syslog_level", "DEBUG"));
        OdpParameter tenantLevel = tenant("init_sql", "set a=1");
        proxy(servers.get(1)).setParameter(tenantLevel);

        // Keyed by parameter key; toMap would throw if the service returned one key twice.
        Map<String, ObproxyClusterParameter> all = service.listObproxyClusterParameters(cluster.getId(), false)
                .stream().collect(Collectors.toMap(ObproxyClusterParameter::getKey, Function.identity()));
        // Different values of one parameter are kept as separate values, each listing the IPs of
        // the proxies that hold it.
        assertThat(all.get("syslog_level").getValues())
                .extracting(ObproxyParameterValue::getValue, ObproxyParameterValue::getObproxies)
                .containsExactlyInAnyOrder(tuple("DEBUG", List.of(servers.get(0).getIp())),
                        tuple("INFO", List.of(servers.get(1).getIp())));
        // A value shared by both proxies is a single entry listing both IPs.
        assertThat(all.get("max_connections").getValues()).singleElement()
                .extracting(ObproxyParameterValue::getObproxies).asList()
                .containsExactlyInAnyOrder(servers.get(0).getIp(), servers.get(1).getIp());
        assertThat(all.get("rpc_listen_port").isReadonly()).isTrue();
        // The tenant-level parameter appears under its key, while proxy_id and rootservice_list
        // are hidden.
        assertThat(all).containsKey(tenantLevel.getKey()).doesNotContainKeys("proxy_id", "rootservice_list");
        // With the flag set to true, the tenant-level parameter is left out.
        assertThat(service.listObproxyClusterParameters(cluster.getId(), true))
                .extracting(ObproxyClusterParameter::getKey).doesNotContain(tenantLevel.getKey());
        assertThat(service.getObproxyClusterParameter(cluster.getId(), "syslog_level").getValues()).hasSize(2);
    }

    @Test
    void changedParametersReachEveryProxyAndAreRecorded() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObproxyServerEntity> servers = proxies(cluster, 2);

        // Two tenant-level changes of init_sql that differ only in tenant. level() sets t1, and
        // the second is switched to t2.
        ChangeObproxyParameterParam tenant1 = level(change("init_sql", "set a=1"), ConfigLevel.LEVEL_TENANT);
        ChangeObproxyParameterParam tenant2 = level(change("init_sql", "set a=2"), ConfigLevel.LEVEL_TENANT);
        tenant2.setTenantName("t2");

        // The trailing space in "DEBUG " is kept in the change record, but the proxies end up with
        // DEBUG, so the value is trimmed before it is applied.
        TaskInstance task = waitForEnd(service.changeObproxyClusterParameters(cluster.getId(),
                List.of(change("syslog_level", "DEBUG "), tenant1, tenant2)));

        assertThat(task.getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(task.getName()).isEqualTo("Refresh obproxy");
        for (ObproxyServerEntity server : servers) {
            assertThat(proxy(server).getValue("syslog_level")).isEqualTo("DEBUG");
            assertThat(proxy(server).listParameters()).filteredOn(p -> "init_sql".equals(p.getName()))
                    .extracting(OdpParameter::getTenantName, OdpParameter::getValue)
                    .contains(tuple("t1", "set a=1"), tuple("t2", "set a=2"));
            // Each server's parameter version goes from 0 to 1, and the server is back to RUNNING
            // and NORMAL once the task ends.
            assertThat(serverRepository.findById(server.getId()).orElseThrow())
                    .extracting(ObproxyServerEntity::getParameterVersion, ObproxyServerEntity::getStatus,
                            ObproxyServerEntity::getOperateStatus)
                    .containsExactly(1L, ObproxyServerStatus.RUNNING, OperateStatus.NORMAL);
        }
        // The name filter SYSLOG and the operator filter adm still find the change, so both match
        // on part of the text and the name match ignores case. The previous value INFO is recorded
        // with the change.
        assertThat(service.listObproxyClusterParameterChanges(cluster.getId(), "SYSLOG", "adm", null, null))
                .singleElement()
                .satisfies(c -> assertThat(List.of(c.getPreviousValue(), c.getNewValue(), c.getOperator().getUsername()))
                        .containsExactly("INFO", "DEBUG ", "admin"));
    }

    @Test
    void changeFailingOnAProxyIsRolledBack() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObproxyServerEntity> servers = proxies(cluster, 2);

        // One change names a parameter the proxies do not know, which makes the whole task fail.
        TaskInstance task = waitForEnd(service.changeObproxyClusterParameters(cluster.getId(),
                List.of(change("syslog_level", "DEBUG"), change("no_such_parameter", "1"))));

        assertThat(task.getStatus()).isEqualTo(TaskStatus.FAILED);
        // Nothing stays applied: both proxies show INFO again, and both servers keep parameter
        // version 0 and are RUNNING.
        for (ObproxyServerEntity server : servers) {
            assertThat(proxy(server).getValue("syslog_level")).isEqualTo("INFO");
            assertThat(serverRepository.findById(server.getId()).orElseThrow())
                    .extracting(ObproxyServerEntity::getParameterVersion, ObproxyServerEntity::getStatus)
                    .containsExactly(0L, ObproxyServerStatus.RUNNING);
        }
        // Metadata is unchanged as well. The cluster's parameter version stays 0, and neither
        // stored parameters nor change records remain.
        assertThat(entityManager.find(ObproxyClusterEntity.class, cluster.getId()).getParameterVersion()).isZero();
        assertThat(service.listObproxyParameters(cluster.getId())).isEmpty();
        assertThat(service.listObproxyClusterParameterChanges(cluster.getId(), null, null, null, null)).isEmpty();
    }

    @Test
    void readOnlyOrWrongLevelChangesAreRefused() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        // Cluster level is refused for syslog_level, and a tenant-level change without a tenant
        // name is refused too.
        ChangeObproxyParameterParam clusterLevel = level(change("syslog_level", "DEBUG"), ConfigLevel.LEVEL_CLUSTER);
        ChangeObproxyParameterParam noTenant = level(change("init_sql", "set a=1"), ConfigLevel.LEVEL_TENANT);
        noTenant.setTenantName(null);

        // One read-only parameter, listen_port, makes the whole batch fail with
        // OBPROXY_PARAMETER_READONLY, even next to a valid change.
        assertThatThrownBy(() -> service.changeObproxyClusterParameters(cluster.getId(),
                List.of(change("syslog_level", "DEBUG"), change("listen_port", "2999"))))
                .isInstanceOf(IllegalArgumentException.class)
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OBPROXY_PARAMETER_READONLY);
        for (ChangeObproxyParameterParam refused : List.of(clusterLevel, noTenant)) {
            assertThatThrownBy(() -> service.changeObproxyClusterParameters(cluster.getId(), List.of(refused)))
                    .isInstanceOf(IllegalArgumentException.class);
        }
        // Refusals happen before anything is stored, so the parameter version stays 0.
        assertThat(entityManager.find(ObproxyClusterEntity.class, cluster.getId()).getParameterVersion()).isZero();
    }

    @Test
    void deletingATenantParameterRemovesItFromEveryProxy() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObproxyServerEntity> servers = proxies(cluster, 2);
        OdpParameter tenantLevel = tenant("init_sql", "set a=1");
        servers.forEach(server -> proxy(server).setParameter(tenantLevel));

        // A delete at global level is refused with IllegalArgumentException.
        assertThatThrownBy(() -> service.deleteObproxyClusterParameters(cluster.getId(),
                List.of(level(new DeleteObproxyParameterParam(), ConfigLevel.LEVEL_GLOBAL))))
                .isInstanceOf(IllegalArgumentException.class);
        // level() fills cluster ob1 and tenant t1, the same pair as the parameter set on both
        // proxies above.
        DeleteObproxyParameterParam delete = level(new DeleteObproxyParameterParam(), ConfigLevel.LEVEL_TENANT);
        delete.setName("init_sql");
        TaskInstance task = waitForEnd(service.deleteObproxyClusterParameters(cluster.getId(), List.of(delete)));

        assertThat(task.getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        for (ObproxyServerEntity server : servers) {
            assertThat(proxy(server).listParameters()).extracting(OdpParameter::getKey)
                    .doesNotContain(tenantLevel.getKey());
        }
    }

    @Test
    void refreshPushesStoredParametersToChosenServersOnly() {
        ObproxyClusterEntity cluster = cluster(ObproxyWorkMode.CONFIG_URL);
        List<ObproxyServerEntity> servers = proxies(cluster, 2);
        ObproxyParameterParam stored = new ObproxyParameterParam();
        stored.setName("syslog_level");
        stored.setValue("WARN");
        // Stores WARN for the cluster without running a task, so the proxies still hold INFO at
        // this point.
        service.saveObproxyParameters(cluster.getId(), List.of(stored));
        // The entity from cluster() is detached, so the version is raised to 1 and merged by hand.
        // A refreshed server is expected to take this version.
        cluster.setParameterVersion(1L);
        inTransaction(() -> entityManager.merge(cluster));
        RefreshObproxyServerParameterParam param = new RefreshObproxyServerParameterParam();
        // Only the first server is chosen, so the second keeps INFO and version 0.
        param.setObproxyServerIds(List.of(servers.get(0).getId()));

        TaskInstance task = waitForEnd(service.refreshObproxyServerParameter(cluster.getId(), param));

        assertThat(task.getStatus()).isEqualTo(TaskStatus.SUCCESSFUL);
        assertThat(servers).extracting(s -> proxy(s).getValue("syslog_level"),
                        s -> serverRepository.findById(s.getId()).orElseThrow().getParameterVersion())
                .containsExactly(tuple("WARN", 1L), tuple("INFO", 0L));
    }

    @Test
    void templatesAreCreatedReadUpdatedExportedImportedAndDeleted() throws Exception {
        String name = unique("template");
        String parameter = unique("p_template");
        String other = unique("p_template");
        // One parameter is listed twice, with 1 and then 2. The created template keeps a single
        // entry in its first position with the later value 2.
        ObproxyParameterTemplate created = service.createObproxyParameterTemplate(
                template(name, parameter, "1", other, "0", parameter, "2"));
        assertThat(values(created)).containsExactly(parameter + "=2", other + "=0");
        // A second template with the same name is refused, even one with no parameters.
        assertThatThrownBy(() -> service.createObproxyParameterTemplate(template(name)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OBPROXY_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS);

        QueryObproxyParameterTemplateRequest query = new QueryObproxyParameterTemplateRequest();
        query.setNameLike(name);
        assertThat(service.listObproxyParameterTemplates(query, Pageable.unpaged()).getContent())
                .singleElement().extracting(ObproxyParameterTemplate::getCreateUser).isEqualTo("admin");
        // The update renames the template and replaces its parameters with just parameter=3.
        ObproxyParameterTemplate updated = service.updateObproxyParameterTemplate(created.getId(),
                template(name + "-new", parameter, "3"));
        assertThat(values(service.getObproxyParameterTemplate(created.getId()))).containsExactly(parameter + "=3");

        // The export is read in full and fed back as an uploaded YAML file. Parsing gives a
        // template with the updated name and values.
        byte[] exported = service.exportObproxyParameterTemplate(created.getId()).getInputStream().readAllBytes();
        ObproxyParameterTemplate imported = service.parseObproxyParameterTemplateFile(
                new MockMultipartFile("file", "template.yaml", "text/yaml", exported));
        assertThat(imported.getName()).isEqualTo(updated.getName());
        assertThat(values(imported)).containsExactly(parameter + "=3");

        service.deleteObproxyParameterTemplate(created.getId());
        // After the delete, a lookup fails with OBPROXY_PARAMETER_TEMPLATE_NOT_FOUND.
        assertThatThrownBy(() -> service.getObproxyParameterTemplate(created.getId()))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OBPROXY_PARAMETER_TEMPLATE_NOT_FOUND);
    }

    @Test
    void builtInTemplatesKeepTheirStoredNameAndCannotBeChangedOrTaken() {
        // User 1 must already exist; it is used as both creator and modifier of the built-in row.
        UserEntity admin = entityManager.find(UserEntity.class, 1L);
        String key = unique("ocp.obproxy.parameter-template.name-");
        ObproxyParameterTemplateEntity builtIn = persist(ObproxyParameterTemplateEntity.builder().name(key)
                .description(key + ".description").builtIn(true).items(new ArrayList<>()).creator(admin)
                .modifier(admin).build());

        // For a built-in template, the stored name is returned as it is.
        assertThat(service.getObproxyParameterTemplate(builtIn.getId()).getName()).isEqualTo(key);
        assertThatThrownBy(() -> service.createObproxyParameterTemplate(template(key)))
                .hasFieldOrPropertyWithValue("errorCode", ErrorCodes.OBPROXY_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS);
        // Both delete and update of a built-in template fail with
        // OBPROXY_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE.
        for (Runnable change : List.<Runnable>of(() -> service.deleteObproxyParameterTemplate(builtIn.getId()),
                () -> service.updateObproxyParameterTemplate(builtIn.getId(), template(unique("template"))))) {
            assertThatThrownBy(change::run).hasFieldOrPropertyWithValue("errorCode",
                    ErrorCodes.OBPROXY_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE);
        }
    }

    @Test
    void uploadedObproxyRpmSavesTheParameterMetadataOfItsVersion(@TempDir Path dir) throws Exception {
        // The counter value makes the version unique to this run, so metadata from other uploads
        // does not interfere.
        String version = "4.3.3." + unique("");
        String path = "./opt/taobao/install/obproxy-" + version + "/bin/obproxy_config.yaml";
        String name = unique("p_rpm");
        // Two entries: a new INT parameter with an allowed range, and syslog_level without one.
        String yaml = String.join("\n",
                "- name: " + name,
                "  type: INT",
                "  allowedStringValues: \"[1, 100]\"",
                "  defaultValue: \"10\"",
                "  needRestart: false",
                "  description: a parameter",
                "- name: syslog_level",
                "  type: STRING",
                "  defaultValue: INFO",
                "  needRestart: false");
        // Four uploads: releases 1 and 2 of the same package with the YAML at the expected path,
        // release 3 with the YAML elsewhere, and a package of another name. Only the first two are
        // expected to save metadata.
        rpmExtractListener.onRpmUploaded(rpm(dir, "obproxy-ce-" + version + "-1.el7.x86_64.rpm", path, yaml));
        rpmExtractListener.onRpmUploaded(rpm(dir, "obproxy-ce-" + version + "-2.el7.x86_64.rpm", path, yaml));
        rpmExtractListener.onRpmUploaded(rpm(dir, "obproxy-ce-" + version + "-3.el7.x86_64.rpm", "./opt/x", yaml));
        rpmExtractListener.onRpmUploaded(rpm(dir, "ob-deploy-" + version + "-4.el7.x86_64.rpm", path, yaml));

        // The lookup version drops the package name and the architecture:
        // obproxy-ce-V-1.el7.x86_64.rpm is found as V-1.el7. A missing allowed range is listed as
        // an empty string.
        assertThat(service.listObproxyParameterInfo(null, version + "-1.el7"))
                .extracting(ParameterInfo::getName, ParameterInfo::getAllowedStringValues)
                .containsExactlyInAnyOrder(tuple(name, "[1, 100]"), tuple("syslog_level", ""));
        // Release 2 points at the same meta ids as release 1.
        assertThat(associationRepository.findByVersion(version + "-2.el7").orElseThrow().getParameterMetaIdList())
                .isEqualTo(associationRepository.findByVersion(version + "-1.el7").orElseThrow().getParameterMetaIdList());
        assertThat(associationRepository.findByVersion(version + "-3.el7")).isEmpty();
        assertThat(associationRepository.findByVersion(version + "-4.el7")).isEmpty();
    }

    /**
     * An rpm of a lead, empty signature and main headers, and a gzip cpio payload holding one file.
     */
    private File rpm(Path dir, String rpmName, String path, String content) throws Exception {
        // Written in order: a 96-byte zeroed lead, then the same 16 bytes twice for the two
        // headers the javadoc names, then the gzip cpio payload.
        ByteArrayOutputStream rpm = new ByteArrayOutputStream();
        rpm.write(new byte[96]);
        for (int i = 0; i < 2; i++) {
            rpm.write(new byte[] {(byte) 0x8e, (byte) 0xad, (byte) 0xe8, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        // Closing the cpio stream also finishes and closes the gzip stream into rpm, so
        // toByteArray must come after this block.
        try (CpioArchiveOutputStream cpio = new CpioArchiveOutputStream(new GZIPOutputStream(rpm))) {
            CpioArchiveEntry entry = new CpioArchiveEntry(path, data.length);
            // A regular file with mode 0644. The entry size given above must equal the number of
            // bytes written.
            entry.setMode(CpioConstants.C_ISREG | 0644);
            cpio.putArchiveEntry(entry);
            cpio.write(data);
            cpio.closeArchiveEntry();
        }
        // The file name carries the package and version, which decide what the listener saves.
        return Files.write(dir.resolve(rpmName), rpm.toByteArray()).toFile();
    }

    /**
     * Each proxy gets its own host and server row and is started on its simulated host before the
     * next one is made.
     */
    private List<ObproxyServerEntity> proxies(ObproxyClusterEntity cluster, int count) {
        List<ObproxyServerEntity> servers = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ObproxyServerEntity server = server(cluster, host(), ObproxyServerStatus.RUNNING);
            startProxy(server);
            servers.add(server);
        }
        return servers;
    }

    /**
     * Finds the running simulated proxy by IP and SQL port, and throws if it was never started.
     */
    private static SimulatedProxy proxy(ObproxyServerEntity server) {
        return SimulatedProxy.at(server.getIp(), server.getSqlPort()).orElseThrow();
    }

    private static OdpParameter global(String name, String value) {
        return OdpParameter.builder().configLevel(ConfigLevel.LEVEL_GLOBAL).name(name).value(value).build();
    }

    /**
     * Tenant level in cluster ob1 and tenant t1, the same pair that level() sets, so their keys
     * match.
     */
    private static OdpParameter tenant(String name, String value) {
        return OdpParameter.builder().configLevel(ConfigLevel.LEVEL_TENANT).clusterName("ob1").tenantName("t1")
                .name(name).value(value).build();
    }

    private static ChangeObproxyParameterParam change(String name, String value) {
        ChangeObproxyParameterParam param = new ChangeObproxyParameterParam();
        param.setName(name);
        param.setNewValue(value);
        return param;
    }

    /**
     * Sets the level and always fills cluster ob1 and tenant t1, even for global level. Callers
     * change or clear the tenant afterwards when a test needs it.
     */
    private static <T extends LevelObproxyParameterParam> T level(T param, ConfigLevel configLevel) {
        param.setConfigLevel(configLevel);
        param.setClusterName("ob1");
        param.setTenantName("t1");
        return param;
    }

    private ObproxyParameterMetaEntity meta(String name, ObproxyParameterType type, String allowed) {
        ObproxyParameterMetaEntity meta = new ObproxyParameterMetaEntity();
        meta.setName(name);
        meta.setType(type);
        meta.setAllowedStringValues(allowed);
        return persist(meta);
    }

    /**
     * An info-table entry with only a name and version, used where no version association exists.
     */
    private void info(String name, String version) {
        ObproxyParameterInfoEntity info = new ObproxyParameterInfoEntity();
        info.setName(name);
        info.setVersion(version);
        persist(info);
    }

    /**
     * Arguments come in name-then-value pairs. An odd count makes nameValues[i + 1] throw, and no
     * pairs give an empty parameter list.
     */
    private static ObproxyParameterTemplateRequest template(String name, String... nameValues) {
        ObproxyParameterTemplateRequest request = new ObproxyParameterTemplateRequest();
        request.setName(name);
        request.setParameters(new ArrayList<>());
        for (int i = 0; i < nameValues.length; i += 2) {
            ObproxyParameterParam param = new ObproxyParameterParam();
            param.setName(nameValues[i]);
            param.setValue(nameValues[i + 1]);
            request.getParameters().add(param);
        }
        return request;
    }

    /**
     * Renders each entry as name=value in the template's order, so tests can compare both content
     * and order.
     */
    private static List<String> values(ObproxyParameterTemplate template) {
        return template.getParameters().stream().map(p -> p.getParameter().getName() + "=" + p.getValue())
                .collect(Collectors.toList());
    }
}
