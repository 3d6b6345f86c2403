/*
 * Acts as an RPM content handler that pulls obproxy parameter metadata out of obproxy install
 * packages. It accepts only package names that RpmParser can parse and whose type is
 * OBPROXY_INSTALL_PACKAGE. For each such package it asks for one config YAML file, located from
 * the package version. Once that file has been extracted, it saves the parameter metadata and
 * links the saved ids to the package's full version in one transaction.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.constant.file.FileType;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaEntity;
import com.veldevel.ocp.core.util.rpm.RpmPackageInfo;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.service.event.RpmExtractListener;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ObproxyParameterMetaSaver implements RpmExtractListener.RpmContentHandler {

    @Autowired
    private ObproxyParameterService obproxyParameterService;

    /**
     * The %s is filled with the package version, so version 3.2.0 gives
     * ./opt/taobao/install/obproxy-3.2.0/bin/obproxy_config.yaml, a path relative to the package
     * root.
     */
    private static final String OBPROXY_CONFIG_YAML_FILE_FORMAT = "./opt/taobao/install/obproxy-%s/bin/obproxy_config.yaml";

    @Override
    public boolean isActive(String rpmName) {
        // An unparsable name gives an empty Optional, so the package is reported inactive instead
        // of failing.
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        return rpmPackageInfo.isPresent()
                && FileType.OBPROXY_INSTALL_PACKAGE.equals(rpmPackageInfo.get().getType());
    }

    @Override
    public List<String> getExtractFiles(String rpmName) {
        // Unparsable names request no files at all.
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        if (!rpmPackageInfo.isPresent()) {
            return Collections.emptyList();
        }
        String version = rpmPackageInfo.get().getVersion();
        // The path is built from getVersion here and rebuilt the same way in handleExtractedFiles,
        // so the key it looks up matches this requested entry.
        return Collections.singletonList(String.format(OBPROXY_CONFIG_YAML_FILE_FORMAT, version));
    }

    /**
     * Any exception, including checked ones, rolls back both the metadata save and the version
     * association, so no half-saved state remains.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) {
        Optional<RpmPackageInfo> rpmPackageInfo = RpmParser.parseOptional(rpmName);
        if (!rpmPackageInfo.isPresent()) {
            log.warn("Cannot parse package info from rpm={}, skip handle it.", rpmName);
            return;
        }
        // This must use the same format and version as getExtractFiles, or the lookup below misses
        // and the package is silently skipped.
        String obproxyConfigFileName = String.format(OBPROXY_CONFIG_YAML_FILE_FORMAT,
                rpmPackageInfo.get().getVersion());
        File obproxyConfigYamlFile = extractedFileMap.get(obproxyConfigFileName);
        // A missing map entry or a file absent on disk is logged at info level and treated as
        // nothing to save, not as an error.
        if (obproxyConfigYamlFile == null || !obproxyConfigYamlFile.exists()) {
            log.info("Current obproxy rpm ={} doesn't file={}, skip handle it.", rpmName, obproxyConfigFileName);
            return;
        }
        List<ObproxyParameterMetaEntity> obproxyParameterMetaEntityList =
                obproxyParameterService.saveObproxyParameterMetaFromYamlFile(obproxyConfigYamlFile);
        // The association uses the full version, while the file path above used the shorter
        // version.
        String fullVersion = rpmPackageInfo.get().getFullVersion();
        // The ids come from the entities returned by the save call, so only what was just saved
        // gets linked.
        List<Long> obproxyParameterMetaIds = obproxyParameterMetaEntityList.stream()
                .map(ObproxyParameterMetaEntity::getId).collect(Collectors.toList());
        obproxyParameterService.saveObproxyParameterMetaVersionAssociation(fullVersion, obproxyParameterMetaIds);
        log.info("Save obproxy parameter config success, obproxy version={}.", fullVersion);
    }
}
