/*
 * Manages ObProxy parameters for a cluster: it reads live values from each server through an ODP
 * operator, merges them into cluster-wide views, records requested changes and deletions as
 * versioned rows with a change history, and pushes those rows to servers either through a
 * submitted task or inline. Parameter metadata comes from per-version meta rows linked by an
 * association row, with a flat info table as the fallback. Each change batch raises the cluster's
 * parameter version by one, and each server keeps the version it last applied. A sync replays the
 * stored rows between those two versions. Named parameter templates are also kept here, with
 * create, update, delete, YAML export and import; built-in templates are localized and cannot be
 * edited.
 */
package com.veldevel.ocp.obproxyops.internal;

import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.throwException;

import com.veldevel.ocp.common.file.YamlFileUtils;
import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.core.constant.obproxy.ObproxyParameterType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus;
import com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode;
import com.veldevel.ocp.core.constant.operation.OperateStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterChangeEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterInfoEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterMetaVersionAssociationEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterTemplateItemEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterChangeRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterInfoRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterMetaRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterMetaVersionAssociationRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ResourceUtils;
import com.veldevel.ocp.core.version.obproxy.ObproxyVersion;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.internal.task.PrepareRefreshObproxyTask;
import com.veldevel.ocp.obproxyops.internal.task.PrepareSetObproxyParameterTask;
import com.veldevel.ocp.obproxyops.internal.task.SyncObproxyParameterTask;
import com.veldevel.ocp.obproxyops.internal.task.SyncObproxyParameterWhenSetTask;
import com.veldevel.ocp.obproxyops.internal.task.UpdateObproxyStatusTask;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameter;
import com.veldevel.ocp.obproxyops.model.ObproxyClusterParameterChange;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplate;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterTemplateForExport;
import com.veldevel.ocp.obproxyops.model.ObproxyParameterValue;
import com.veldevel.ocp.obproxyops.model.ParameterInfo;
import com.veldevel.ocp.obproxyops.model.ParameterInfoWithValue;
import com.veldevel.ocp.obproxyops.param.ChangeObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.DeleteObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.LevelObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterParam;
import com.veldevel.ocp.obproxyops.param.ObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.QueryObproxyParameterTemplateRequest;
import com.veldevel.ocp.obproxyops.param.RefreshObproxyServerParameterParam;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.enums.VisibleLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.iam.user.model.User;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.business.WaitNode;

import jakarta.persistence.criteria.Predicate;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean. Several methods look up collaborators, including this class itself, through
 * BeanUtils.getBean at call time instead of using the injected fields, so those calls go through
 * whatever bean the container returns.
 */
@Service
@Slf4j
public class ObproxyParameterServiceImpl implements ObproxyParameterService {

    /**
     * Parameter names that may be set or deleted at a config level other than global;
     * validateConfigLevelParams rejects any other name at CLUSTER, TENANT or VIP level. Some
     * entries, such as rootservice_cluster_name and observer_sys_password, are also filtered out
     * of listings by isWorkModeParameter or isHiddenParameter, so they can be changed per level
     * without ever appearing in the lists returned here.
     */
    private static final List<String> PROXY_LEVEL_PARAM_WHITELIST = Arrays.asList(
        "proxy_route_policy", "proxy_idc_name", "enable_cloud_full_username", "enable_client_ssl",
        "enable_server_ssl", "obproxy_read_consistency", "obproxy_read_only", "proxy_tenant_name",
        "rootservice_cluster_name", "enable_read_write_split", "enable_transaction_split", "target_db_server",
        "observer_sys_password", "observer_sys_password1", "obproxy_force_parallel_query_dop",
        "read_state_retry_interval", "ob_max_read_stale_time", "ssl_attributes", "init_sql");

    /**
     * Reads an INT range written as an opening bracket or parenthesis, a minimum, a comma, an
     * optional maximum and a closing bracket or parenthesis. Group 1 must hold at least one digit
     * or minus sign, while group 2 may be empty. For "(-1,100]" the groups are "-1" and "100", and
     * for "[7200,]" they are "7200" and "".
     */
    private static final Pattern PARAM_INT_TYPE_PARSE_PATTERN = Pattern.compile("[\\[(]([-\\d]+),([-\\d]*)[\\])]");

    @Getter
    private Set<String> obproxyReadonlyParameterNames = new HashSet<>();

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private SystemOdpOperatorFactory systemObproxyOperatorFactory;

    @Autowired
    private ObproxyParameterInfoRepository obproxyParameterInfoRepository;

    @Autowired
    private ObproxyParameterRepository obproxyParameterRepository;

    @Autowired
    private ObproxyParameterChangeRepository obproxyParameterChangeRepository;

    @Autowired
    private ObproxyParameterTemplateRepository obproxyParameterTemplateRepository;

    @Autowired
    private ObproxyParameterMetaRepository obproxyParameterMetaRepository;

    @Autowired
    private ObproxyParameterMetaVersionAssociationRepository obproxyParameterMetaVersionAssociationRepository;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private AuthenticationFacade authenticationFacade;

    @Autowired
    private UserService userService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Returns every row of the flat info table, across all versions, with no filtering of hidden
     * or work-mode names.
     */
    public List<ObproxyParameterInfoEntity> findAllParameterInfo() {
        return obproxyParameterInfoRepository.findAll();
    }

    /**
     * Prefers the per-version meta rows when a version is given and an association row exists for
     * it. It falls back to the flat info table (rows no later than the version) when the version
     * is null, when no association exists, or when the association yields nothing, which includes
     * a name filter matching no meta row.
     */
    public List<ParameterInfo> listObproxyParameterInfo(String name, String version) {
        // Both branches drop work-mode and hidden names, so callers never see rootservice_list or
        // the password parameters whatever the source.
        if (version != null) {
            List<ObproxyParameterMetaEntity> paramMetaEntities = findParameterMetaMatchVersion(version, name);
            if (!paramMetaEntities.isEmpty()) {
                return paramMetaEntities.stream()
                    .filter(e -> !isWorkModeParameter(e.getName())) // 过滤工作模式相关参数
                    .filter(e -> !isHiddenParameter(e.getName())) // 过滤前台不展示的参数
                    .map(e -> mapToModel(e, version))
                    .collect(Collectors.toList());
            }
        }
        // The name and version are passed through unchanged, including null; how the repository
        // treats a null name or version is decided by its query.
        List<ObproxyParameterInfoEntity> defaultParamEntities = obproxyParameterInfoRepository
                .findByNameAndVersionNotLaterThan(name, version);
        return defaultParamEntities.stream()
            .filter(e -> !isWorkModeParameter(e.getName()))
            .filter(e -> !isHiddenParameter(e.getName()))
            .map(this::mapToModel)
            .collect(Collectors.toList());
    }

    /**
     * Copies stored values as they are, including the min and max. This contrasts with the meta
     * mapping below, which derives min and max from the allowed-values string and takes the
     * read-only flag from properties.
     */
    private ParameterInfo mapToModel(ObproxyParameterInfoEntity obproxyParameterInfoEntity) {
        if (null == obproxyParameterInfoEntity) {
            return null;
        }
        ParameterInfo obproxyParameterInfo = new ParameterInfo();
        obproxyParameterInfo.setId(obproxyParameterInfoEntity.getId());
        obproxyParameterInfo.setName(obproxyParameterInfoEntity.getName());
        obproxyParameterInfo.setVersion(obproxyParameterInfoEntity.getVersion());
        obproxyParameterInfo.setType(obproxyParameterInfoEntity.getType());
        obproxyParameterInfo.setAllowedStringValues(obproxyParameterInfoEntity.getAllowedStringValues());
        obproxyParameterInfo.setMaxValue(obproxyParameterInfoEntity.getMaxValue());
        obproxyParameterInfo.setMinValue(obproxyParameterInfoEntity.getMinValue());
        obproxyParameterInfo.setDefaultValue(obproxyParameterInfoEntity.getDefaultValue());
        obproxyParameterInfo.setNeedRestart(obproxyParameterInfoEntity.isNeedRestart());
        obproxyParameterInfo.setDescription(obproxyParameterInfoEntity.getDescription());
        obproxyParameterInfo.setExplanation(obproxyParameterInfoEntity.getExplanation());
        obproxyParameterInfo.setReadonly(obproxyParameterInfoEntity.getReadonly());
        return obproxyParameterInfo;
    }

    /**
     * The read-only flag comes from the configured read-only name set rather than from the meta
     * row, so changing that property changes the flag without touching stored metadata.
     */
    private ParameterInfo mapToModel(ObproxyParameterMetaEntity obProxyParameterMetaEntity, String version) {
        if (null == obProxyParameterMetaEntity) {
            return null;
        }
        // The version argument is parsed only to report its short form; every returned
        // ParameterInfo carries that short version, not a version stored on the meta row.
        ObproxyVersion obproxyVersion = new ObproxyVersion(version);
        ParameterInfo obproxyParameterInfo = new ParameterInfo();
        obproxyParameterInfo.setId(obProxyParameterMetaEntity.getId());
        obproxyParameterInfo.setName(obProxyParameterMetaEntity.getName());
        obproxyParameterInfo.setType(obProxyParameterMetaEntity.getType());
        obproxyParameterInfo.setAllowedStringValues(obProxyParameterMetaEntity.getAllowedStringValues());
        obproxyParameterInfo.setDefaultValue(obProxyParameterMetaEntity.getDefaultValue());
        obproxyParameterInfo.setNeedRestart(obProxyParameterMetaEntity.getNeedRestart());
        obproxyParameterInfo.setDescription(obProxyParameterMetaEntity.getDescription());
        parseAllowedValuesToLimitValue(obproxyParameterInfo,
                obProxyParameterMetaEntity.getType(),
                obProxyParameterMetaEntity.getAllowedStringValues());
        obproxyParameterInfo.setReadonly(isReadOnlyParameter(obProxyParameterMetaEntity.getName()));
        obproxyParameterInfo.setVersion(obproxyVersion.getShortVersion());
        return obproxyParameterInfo;
    }

    /**
     * The association row stores meta ids as strings; each is parsed with Long.parseLong, so a
     * non-numeric id throws NumberFormatException. A missing association gives an empty list,
     * which makes the caller use the info table.
     */
    private List<ObproxyParameterMetaEntity> findParameterMetaMatchVersion(String version, String name) {
        return obproxyParameterMetaVersionAssociationRepository.findByVersion(version).map(association -> {
            List<Long> parameterMetaList =
                    association.getParameterMetaIdList()
                    .stream()
                    .map(Long::parseLong)
                    .collect(Collectors.toList());
            List<ObproxyParameterMetaEntity> allParams = obproxyParameterMetaRepository.findAllById(parameterMetaList);
            // The name filter is an exact, case-sensitive match, and null or empty means no
            // filter. For example, "proxy_route_policy" keeps only the meta row with that exact
            // name.
            if (name != null && !name.isEmpty()) {
                return allParams.stream()
                        .filter(param -> param.getName().equals(name))
                        .collect(Collectors.toList());
            }
            return allParams;
        }).orElse(Collections.emptyList());
    }

    /**
     * Fills min and max only for INT parameters whose allowed values match the range pattern;
     * every other type, or an INT string that does not match, leaves both as empty strings rather
     * than null.
     */
    private void parseAllowedValuesToLimitValue(ParameterInfo parameterInfo,
                                                ObproxyParameterType parameterType,
                                                String allowedStringValues) {
        // The defaults stay empty unless the INT branch finds a match, so callers can tell "no
        // bound" from a real bound by the empty string.
        String minStr = "";
        String maxStr = "";
        // e.g. [7200,]
        allowedStringValues = allowedStringValues.replaceAll(
                "\\s+", ""
        ); // 去除允许值字符串中的空白
        // Example: "[ 1 , 65535 )" loses its spaces to become "[1,65535)", then find() gives min
        // "1" and max "65535". An INT with "[7200,]" gives min "7200" and an empty max, meaning no
        // upper bound.
        if (parameterType.equals(ObproxyParameterType.INT)) {
            Matcher matcher = PARAM_INT_TYPE_PARSE_PATTERN.matcher(allowedStringValues);
            if (matcher.find()) {
                minStr = matcher.group(1);
                maxStr = matcher.group(2);
            }
        }

        parameterInfo.setMinValue(minStr);
        parameterInfo.setMaxValue(maxStr);
    }

    /**
     * Names kept out of every listing from this class (credentials, ports, ids and similar). A
     * null name throws NullPointerException, as any switch on a null String does.
     */
    private boolean isHiddenParameter(String paramName) {
        switch (paramName) {
            case "observer_sys_password":
            case "observer_sys_password1":
            case "obproxy_sys_password":
            case "inspector_password":
            case "proxy_local_cmd":
            case "listen_port":
            case "proxy_id":
            case "client_session_id_version":
            case "app_name":
            case "binlog_service_ip":
                return true;
            default:
                return false;
        }
    }

    /**
     * Names tied to the proxy's work mode. They are dropped from listings and from
     * saveObproxyParameters, so they are never stored as ordinary cluster parameter rows by this
     * class.
     */
    private boolean isWorkModeParameter(String paramName) {
        switch (paramName) {
            case "rootservice_list":
            case "rootservice_cluster_name":
            case "obproxy_config_server_url":
            case "enable_sharding":
            case "enable_shard_authority":
            case "auto_scan_all":
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds one entry per parameter key by asking every server of the cluster for its parameters
     * and merging equal values. Each server costs one remote listParameters call. The result order
     * follows a HashMap, so it is not stable between calls.
     */
    @Transactional
    public List<ObproxyClusterParameter> listObproxyClusterParameters(Long clusterId, boolean onlyGlobal) {
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        Set<ObproxyServerEntity> serverEntities = clusterEntity.getServers();
        Map<String, ObproxyClusterParameter> clusterParameterMap = new HashMap<>();
        for (ObproxyServerEntity serverEntity : serverEntities) {
            List<OdpParameter> serverParameters = listServerParameters(serverEntity);
            for (OdpParameter odpParameter : serverParameters) {
                // First sighting of a key creates the entry with this server's value; later
                // servers either join an existing value bucket or add a new one. Example: three
                // servers reporting "10", "10" and "20" give two values, "10" with two IPs and
                // "20" with one.
                if (clusterParameterMap.containsKey(odpParameter.getKey())) {
                    ObproxyClusterParameter clusterParameter = clusterParameterMap.get(odpParameter.getKey());
                    mergeParameterValue(clusterParameter, odpParameter, serverEntity);
                } else {
                    ObproxyClusterParameter clusterParameter = buildClusterParameter(odpParameter, serverEntity);
                    clusterParameterMap.put(odpParameter.getKey(), clusterParameter);
                }
            }
        }
        List<ObproxyClusterParameter> result = new ArrayList<>(clusterParameterMap.values());
        // A null config level counts as global here, so parameters the operator reports without a
        // level stay in the global-only view.
        if (onlyGlobal) {
            result = result.stream().filter(
                    r -> r.getConfigLevel() == null || ConfigLevel.LEVEL_GLOBAL.equals(r.getConfigLevel())
            ).collect(Collectors.toList());

        }
        return result;
    }

    /**
     * Looks up one parameter by name on every server and merges the values as in the list method.
     * A server returning no match fails the whole call with COMMON_NOT_FOUND. Entries are keyed by
     * the reported name, so the result is null if the first match from the servers has a different
     * name than paramName.
     */
    @Transactional
    public ObproxyClusterParameter getObproxyClusterParameter(Long clusterId, String paramName) {
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        Set<ObproxyServerEntity> serverEntities = clusterEntity.getServers();
        Map<String, ObproxyClusterParameter> clusterParameterMap = new HashMap<>();
        for (ObproxyServerEntity serverEntity : serverEntities) {
            OdpParameter serverParameter = getServerParameter(serverEntity, paramName);
            // Checked per server, so one server lacking the parameter fails the call even when all
            // the others have it.
            require(serverParameter != null, ErrorCodes.COMMON_NOT_FOUND, "obproxy param not found");
            if (clusterParameterMap.containsKey(serverParameter.getName())) {
                ObproxyClusterParameter clusterParameter = clusterParameterMap.get(serverParameter.getName());
                mergeParameterValue(clusterParameter, serverParameter, serverEntity);
            } else {
                ObproxyClusterParameter clusterParameter = buildClusterParameter(serverParameter, serverEntity);
                clusterParameterMap.put(serverParameter.getName(), clusterParameter);
            }
        }
        return clusterParameterMap.get(paramName);
    }


    /**
     * A new operator is created for each call; the returned list is filtered so hidden, work-mode
     * and VIRTUAL-visibility parameters never reach the merge.
     */
    private List<OdpParameter> listServerParameters(ObproxyServerEntity serverEntity) {
        OdpOperator obproxyOperator = systemObproxyOperatorFactory.createOdpOperator(serverEntity);
        List<OdpParameter> odpParameters = obproxyOperator.listParameters();
        log.info("list parameters from obproxy server: {}", serverEntity);
        return filterOdpParameters(odpParameters);
    }

    /**
     * Uses the operator's "like" lookup and keeps only its first result; any further matches are
     * ignored, and an empty result becomes null for the caller's check.
     */
    private OdpParameter getServerParameter(ObproxyServerEntity serverEntity, String paramName) {
        OdpOperator obproxyOperator = systemObproxyOperatorFactory.createOdpOperator(serverEntity);
        List<OdpParameter> odpParameters = obproxyOperator.listParametersLike(paramName);
        log.info("list parameters from obproxy server: {}", serverEntity);
        return odpParameters.isEmpty() ? null : odpParameters.get(0);
    }

    /**
     * Server-side filter matching the metadata filters in listObproxyParameterInfo, plus removal
     * of VIRTUAL visibility, which only live server values carry.
     */
    private List<OdpParameter> filterOdpParameters(List<OdpParameter> odpParameters) {
        return odpParameters.stream()
            .filter(e -> !isWorkModeParameter(e.getName()))
            .filter(e -> !isHiddenParameter(e.getName()))
            .filter(e -> VisibleLevel.VIRTUAL != e.getVisibleLevel())
            .collect(Collectors.toList());
    }

    /**
     * Values compare with StringUtils.equals, so two null values count as equal and share one
     * bucket. The loop does not stop at a match, but buckets are only added when no match exists,
     * so each distinct value appears once per entry.
     */
    private void mergeParameterValue(ObproxyClusterParameter clusterParameter, OdpParameter odpParameter,
            ObproxyServerEntity serverEntity) {
        boolean foundValue = false;
        for (ObproxyParameterValue parameterValue : clusterParameter.getValues()) {
            if (StringUtils.equals(odpParameter.getValue(), parameterValue.getValue())) {
                parameterValue.getObproxies().add(serverEntity.getIp());
                foundValue = true;
            }
        }
        if (!foundValue) {
            ObproxyParameterValue parameterValue = buildParameterValue(odpParameter, serverEntity);
            clusterParameter.getValues().add(parameterValue);
        }
    }

    /**
     * The IP list is a fresh mutable ArrayList so later servers with the same value can be
     * appended by mergeParameterValue.
     */
    private ObproxyParameterValue buildParameterValue(OdpParameter odpParameter, ObproxyServerEntity serverEntity) {
        ObproxyParameterValue parameterValue = new ObproxyParameterValue();
        parameterValue.setValue(odpParameter.getValue());
        List<String> obproxies = new ArrayList<>();
        obproxies.add(serverEntity.getIp());
        parameterValue.setObproxies(obproxies);
        return parameterValue;
    }

    /**
     * Descriptive fields and the level scope (vid, vip, vport, cluster, tenant, config level) come
     * from the first server seen for this key; later servers only add values, never change these
     * fields.
     */
    private ObproxyClusterParameter buildClusterParameter(OdpParameter odpParameter, ObproxyServerEntity serverEntity) {
        ObproxyClusterParameter clusterParameter = new ObproxyClusterParameter();
        clusterParameter.setName(odpParameter.getName());
        clusterParameter.setDescription(odpParameter.getInfo());
        clusterParameter.setNeedReboot(odpParameter.getNeedReboot());
        clusterParameter.setVisibleLevel(odpParameter.getVisibleLevel());
        clusterParameter.setVid(odpParameter.getVid());
        clusterParameter.setVip(odpParameter.getVip());
        clusterParameter.setVport(odpParameter.getVport());
        clusterParameter.setClusterName(odpParameter.getClusterName());
        clusterParameter.setTenantName(odpParameter.getTenantName());
        clusterParameter.setConfigLevel(odpParameter.getConfigLevel());
        ObproxyParameterValue parameterValue = buildParameterValue(odpParameter, serverEntity);
        List<ObproxyParameterValue> parameters = new ArrayList<>();
        parameters.add(parameterValue);
        clusterParameter.setValues(parameters);
        clusterParameter.setReadonly(isReadOnlyParameter(odpParameter.getName()));
        return clusterParameter;
    }

    /**
     * Reads the configured set on every call, so property changes take effect without a restart of
     * this bean.
     */
    private boolean isReadOnlyParameter(String parameterName) {
        return propertyManager.getObproxyReadOnlyParameterNames().contains(parameterName);
    }

    public Set<ObproxyParameterEntity> listObproxyParameters(Long obproxyClusterId) {
        return obproxyParameterRepository.findAllByObproxyClusterId(obproxyClusterId);
    }

    /**
     * Keeps the cluster's stored parameter rows whose name is marked needRestart in any version of
     * the info table. A name flagged in one version counts for every version, and rows of all
     * stored versions are returned.
     */
    public Set<ObproxyParameterEntity> getStartupParameters(Long obproxyClusterId) {
        Set<String> needRestartParams = obproxyParameterInfoRepository.findAll().stream()
                .filter(ObproxyParameterInfoEntity::isNeedRestart)
                .map(ObproxyParameterInfoEntity::getName)
                .collect(Collectors.toSet());
        return obproxyParameterRepository
                .findAllByObproxyClusterId(obproxyClusterId)
                .stream()
                .filter(entity -> needRestartParams.contains(entity.getName()))
                .collect(Collectors.toSet());
    }

    /**
     * Stores initial rows for a new cluster: work-mode names are skipped and every other parameter
     * becomes a global row at version 1. The rows are gathered into a Set, so how duplicates
     * collapse depends on the entity's equals.
     */
    public void saveObproxyParameters(Long obproxyClusterId, List<ObproxyParameterParam> parameters) {
        Set<ObproxyParameterEntity> obproxyParameterEntities = parameters.stream()
            .filter(p -> !isWorkModeParameter(p.getName()))
            .map(t -> buildParameterEntity(t, obproxyClusterId))
            .collect(Collectors.toSet());
        obproxyParameterRepository.saveAll(obproxyParameterEntities);
    }

    /**
     * Version 1 and global level make these rows part of the first replay range for any server
     * whose applied version is 0.
     */
    private ObproxyParameterEntity buildParameterEntity(ObproxyParameterParam parameterParam, long obproxyClusterId) {
        ObproxyParameterEntity parameterEntity = new ObproxyParameterEntity();
        parameterEntity.setObproxyClusterId(obproxyClusterId);
        parameterEntity.setVersion(1L); // 参数初始化为1
        parameterEntity.setName(parameterParam.getName());
        parameterEntity.setValue(parameterParam.getValue());
        parameterEntity.setConfigLevel(ConfigLevel.LEVEL_GLOBAL); // 初始参数使用global级别
        return parameterEntity;
    }

    /**
     * Loads every change row of the cluster and filters in memory. All filters are optional, with
     * null or empty meaning no filter. Results are sorted newest parameter version first; rows of
     * the same batch share a version, so their order among themselves is not fixed.
     */
    @Override
    public List<ObproxyClusterParameterChange> listObproxyClusterParameterChanges(
            Long clusterId, String name, String operator, OffsetDateTime startTime, OffsetDateTime endTime) {
        Set<ObproxyParameterChangeEntity> parameterChangeEntities =
                obproxyParameterChangeRepository.findAllByObproxyClusterId(clusterId);
        return parameterChangeEntities.stream()
            .filter(t -> filterByName(t, name))
            .filter(t -> filterByOperator(t, operator))
            .filter(t -> filterByStartTime(t, startTime))
            .filter(t -> filterByEndTime(t, endTime))
            .sorted(Comparator.comparing(ObproxyParameterChangeEntity::getVersion).reversed())
            .map(this::mapToModel)
            .collect(Collectors.toList());
    }

    /**
     * Case-insensitive substring match; "ROUTE" matches "proxy_route_policy".
     */
    private boolean filterByName(ObproxyParameterChangeEntity entity, String name) {
        return Optional.ofNullable(name)
            .map(t -> entity.getName().toLowerCase().contains(t.toLowerCase()))
            .orElse(true);
    }

    /**
     * Strict bound: a change whose update time equals startTime is excluded because isBefore is
     * false for equal instants.
     */
    private boolean filterByStartTime(ObproxyParameterChangeEntity entity, OffsetDateTime startTime) {
        return Optional.ofNullable(startTime)
            .map(t -> t.isBefore(entity.getUpdateTime()))
            .orElse(true);
    }

    /**
     * Also strict, so a change stamped exactly at endTime is left out.
     */
    private boolean filterByEndTime(ObproxyParameterChangeEntity entity, OffsetDateTime endTime) {
        return Optional.ofNullable(endTime)
            .map(t -> t.isAfter(entity.getUpdateTime()))
            .orElse(true);
    }

    /**
     * Looks up the user for each change row, one call per row, and matches the username
     * case-insensitively by substring. Any exception, such as a deleted user, excludes the row
     * rather than failing the query.
     */
    private boolean filterByOperator(ObproxyParameterChangeEntity entity, String operator) {
        if (StringUtils.isEmpty(operator)) {
            return true;
        }
        try {
            User user = userService.findUser(entity.getOperatorId());
            return user.getUsername().toLowerCase().contains(operator.toLowerCase());
        } catch (Exception e) {
            log.info("got exception when check operator for obproxy parameter change, operator: {}", operator, e);
            return false;
        }
    }

    /**
     * The operator is filled from a live user lookup; when that lookup throws, the change is still
     * returned, with no operator set.
     */
    private ObproxyClusterParameterChange mapToModel(ObproxyParameterChangeEntity entity) {
        if (null == entity) {
            return null;
        }

        ObproxyClusterParameterChange obproxyClusterParameterChange = new ObproxyClusterParameterChange();
        obproxyClusterParameterChange.setName(entity.getName());
        obproxyClusterParameterChange.setPreviousValue(entity.getValueBefore());
        obproxyClusterParameterChange.setNewValue(entity.getValueAfter());
        obproxyClusterParameterChange.setModifyTime(entity.getUpdateTime());
        try {
            User user = userService.findUser(entity.getOperatorId());
            ObproxyClusterParameterChange.ChangeUserSummary userSummary =
                    new ObproxyClusterParameterChange.ChangeUserSummary();
            userSummary.setId(user.getId());
            userSummary.setUsername(user.getUsername());
            obproxyClusterParameterChange.setOperator(userSummary);
        } catch (Exception e) {
            log.error("failed to get operator info, user id: {}", entity.getOperatorId(), e);
        }
        return obproxyClusterParameterChange;
    }

    /**
     * Deletes non-global entries. Each delete is recorded as a new version with a null value,
     * which syncObproxyParameter turns into a delete call on each server, and a refresh task for
     * all servers of the cluster is then submitted without server tags.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance deleteObproxyClusterParameters(Long clusterId, List<DeleteObproxyParameterParam> params) {
        // global level parameters cannot be deleted
        illegalArgs(params.stream().noneMatch(p -> ConfigLevel.LEVEL_GLOBAL.equals(p.getConfigLevel())),
                "delete from obproxy config, config level cannot be GLOBAL");

        validateParams(params);
        List<Long> serverIds = updateChangeMetaInfo(clusterId, params);
        return submitRefreshObproxyParameterTask(clusterId, serverIds, true);
    }


    /**
     * Records one batch of changes or deletes under a single new cluster parameter version and
     * returns every server id of the cluster for the refresh step. Live values are read first so
     * each change row can keep the value shown before the change.
     */
    @Override
    public <T extends LevelObproxyParameterParam> List<Long> updateChangeMetaInfo(Long clusterId, List<T> params) {
        // Runs before any write so the before-values reflect servers' current state; this reaches
        // every server over the network.
        List<ObproxyClusterParameter> clusterParameters = listObproxyClusterParameters(clusterId, false);
        Map<String, ObproxyClusterParameter> clusterParameterMap = clusterParameters.stream()
                .collect(Collectors.toMap(ObproxyClusterParameter::getKey, Function.identity()));
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        List<Long> serverIds = clusterEntity.getServers().stream().map(ObproxyServerEntity::getId)
                .collect(Collectors.toList());
        // All entries of the batch share this version. Example: a cluster at version 7 changing
        // two parameters stores both rows at 8 and then sets the cluster to 8, so servers still at
        // 7 replay only version 8.
        Long parameterVersion = clusterEntity.getParameterVersion() + 1L;
        // The new rows are added to the existing set and the whole set is saved, so older rows are
        // saved again along with the new ones.
        Set<ObproxyParameterEntity> parameterEntities = obproxyParameterRepository.findAllByObproxyClusterId(clusterId);
        List<ObproxyParameterChangeEntity> parameterChangeEntities = new ArrayList<>();
        Long userId = authenticationFacade.currentUserId();
        for (T param : params) {
            ObproxyParameterEntity parameterEntity =
                    generateObproxyParameterEntity(clusterEntity.getId(), parameterVersion, param);
            parameterEntities.add(parameterEntity);

            ObproxyParameterChangeEntity parameterChangeEntity = generateObproxyParameterChangeEntity(
                    clusterId, clusterParameterMap, parameterVersion, userId, param);
            parameterChangeEntities.add(parameterChangeEntity);
        }
        obproxyParameterRepository.saveAll(parameterEntities);
        obproxyParameterChangeRepository.saveAll(parameterChangeEntities);
        // The cluster version is raised only after rows and history are saved; a failure before
        // this line rolls back with the caller's transaction, which is declared with rollbackFor =
        // Exception.
        clusterEntity.setParameterVersion(parameterVersion);
        obproxyDaoManager.saveCluster(clusterEntity);
        return serverIds;
    }

    /**
     * Imports parameter metadata from YAML and returns one entity per file entry, in file order,
     * for use as the id list of a version association. An entry reuses an existing row with the
     * same name whose valueSame check passes; otherwise it is inserted and flushed. SneakyThrows
     * lets a checked exception from reading the file pass without being declared.
     */
    @Override
    @SneakyThrows
    public List<ObproxyParameterMetaEntity> saveObproxyParameterMetaFromYamlFile(File obproxyConfigYamlFile) {
        List<ObproxyParameterMetaEntity> metaListFromFile =
                YamlFileUtils.fromYamlFileToList(obproxyConfigYamlFile, ObproxyParameterMetaEntity.class);
        // Built once from the rows present before the import; rows inserted during this loop are
        // not added to the map.
        Map<String, List<ObproxyParameterMetaEntity>> nameToMetaMap =
                obproxyParameterMetaRepository.findAll()
                        .stream()
                        .collect(Collectors.groupingBy(ObproxyParameterMetaEntity::getName));
        List<ObproxyParameterMetaEntity> resultList = new ArrayList<>();
        for (ObproxyParameterMetaEntity parameter : metaListFromFile) {
            if (!nameToMetaMap.containsKey(parameter.getName())) {
                ObproxyParameterMetaEntity resultEntity = obproxyParameterMetaRepository.saveAndFlush(parameter);
                resultList.add(resultEntity);
            } else {
                List<ObproxyParameterMetaEntity> sameNameParameterMetas = nameToMetaMap.get(parameter.getName());
                Optional<ObproxyParameterMetaEntity> sameRecord =
                        tryFindMetaEntity(parameter, sameNameParameterMetas);
                ObproxyParameterMetaEntity resultEntity = sameRecord.orElseGet(
                        () -> obproxyParameterMetaRepository.saveAndFlush(parameter)
                );
                resultList.add(resultEntity);
            }
        }
        return resultList;
    }

    private Optional<ObproxyParameterMetaEntity> tryFindMetaEntity(
            ObproxyParameterMetaEntity target,
            List<ObproxyParameterMetaEntity> obproxyParameterMetaEntityList) {
        return obproxyParameterMetaEntityList.stream()
                .filter(parameter -> parameter.valueSame(target))
                .findFirst();
    }

    /**
     * Upserts the id list for a version. The stored list is replaced only when it differs in
     * content or order, so a repeat import with the same ids does no write.
     */
    @Override
    public ObproxyParameterMetaVersionAssociationEntity saveObproxyParameterMetaVersionAssociation(
            String version, List<Long> parameterMetaIds) {
        // Ids are stored as strings, matching the Long.parseLong reading in
        // findParameterMetaMatchVersion.
        List<String> idStrList = parameterMetaIds.stream().map(String::valueOf).collect(Collectors.toList());
        return obproxyParameterMetaVersionAssociationRepository.findByVersion(version)
                .map(entity -> {
                    if (!entity.getParameterMetaIdList().equals(idStrList)) {
                        entity.setParameterMetaIdList(idStrList);
                        return obproxyParameterMetaVersionAssociationRepository.saveAndFlush(entity);
                    }
                    return entity;
                }).orElseGet(() -> {
            ObproxyParameterMetaVersionAssociationEntity newEntity =
                    ObproxyParameterMetaVersionAssociationEntity.builder()
                            .version(version)
                            .parameterMetaIdList(idStrList)
                            .build();
            return obproxyParameterMetaVersionAssociationRepository.saveAndFlush(newEntity);
        });
    }

    /**
     * Validates, records the batch as a new version, and submits a manual task that prepares the
     * set, marks servers refreshing, applies the new version and restores their status. The
     * WaitNodes separate the per-server steps, which take the server-id list from the context.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance changeObproxyClusterParameters(Long clusterId, List<ChangeObproxyParameterParam> params) {
        validateParams(params);
        List<Long> serverIds = updateChangeMetaInfo(clusterId, params);
        Context context = new Context();
        // Fetched after updateChangeMetaInfo so the context carries the raised version within the
        // same transaction.
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        context.put(ContextKey.OBPROXY_CLUSTER_ID, clusterEntity.getId().toString());
        context.put(ContextKey.OBPROXY_PARAMETER_VERSION, clusterEntity.getParameterVersion().toString());
        context.putList(ContextKey.OBPROXY_SERVER_IDS,
                serverIds.stream().map(String::valueOf).collect(Collectors.toList()));
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template template = templateBuilder.name(ObproxyOperationTaskName.REFRESH_OBPROXY)
                .addNode(new PrepareSetObproxyParameterTask())
                .andThen(new PrepareRefreshObproxyTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new SyncObproxyParameterWhenSetTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateObproxyStatusTask(), ContextKey.OBPROXY_SERVER_IDS)
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * Same validation and versioning as the task path, but the servers are refreshed inline, one
     * after another, within this transaction; a failure on any server throws out of this method.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeObproxyClusterParametersSync(Long clusterId, List<ChangeObproxyParameterParam> params) {
        validateParams(params);
        List<Long> serverIds = updateChangeMetaInfo(clusterId, params);
        refreshObproxyParameterSync(clusterId, serverIds);
    }

    /**
     * The before-value comes from the live cluster view (its value string) when the key exists
     * there; a non-blank previousValue supplied by the caller overrides it. Change requests record
     * newValue as the after-value, and deletes record null.
     */
    private <T extends LevelObproxyParameterParam> ObproxyParameterChangeEntity generateObproxyParameterChangeEntity(
            Long clusterId, Map<String, ObproxyClusterParameter> clusterParameterMap,
            Long parameterVersion, Long userId, T param) {
        ObproxyParameterChangeEntity parameterChangeEntity = new ObproxyParameterChangeEntity();
        parameterChangeEntity.setObproxyClusterId(clusterId);
        parameterChangeEntity.setVersion(parameterVersion);
        parameterChangeEntity.setName(param.getName());
        parameterChangeEntity.setOperatorId(userId);
        parameterChangeEntity.setVid(param.getVid());
        parameterChangeEntity.setVip(param.getVip());
        parameterChangeEntity.setVport(param.getVport());
        parameterChangeEntity.setClusterName(param.getClusterName());
        parameterChangeEntity.setTenantName(param.getTenantName());
        parameterChangeEntity.setConfigLevel(param.getConfigLevel());
        if (clusterParameterMap.containsKey(param.getKey())) {
            String beforeValue = clusterParameterMap.get(param.getKey()).getValueString();
            parameterChangeEntity.setValueBefore(beforeValue);
        }
        if (param instanceof ChangeObproxyParameterParam) {
            ChangeObproxyParameterParam changeParam = (ChangeObproxyParameterParam) param;
            if (StringUtils.isNotBlank(changeParam.getPreviousValue())) {
                parameterChangeEntity.setValueBefore(changeParam.getPreviousValue());
            }
            parameterChangeEntity.setValueAfter(changeParam.getNewValue());
        }
        if (param instanceof DeleteObproxyParameterParam) {
            parameterChangeEntity.setValueAfter(null);
        }
        return parameterChangeEntity;
    }

    /**
     * Change requests store the trimmed new value, so " 100 " is pushed as "100". Deletes leave
     * the value null, which the sync step reads as a delete for non-global levels.
     */
    private <T extends LevelObproxyParameterParam> ObproxyParameterEntity generateObproxyParameterEntity(Long clusterId,
            Long parameterVersion, T param) {
        ObproxyParameterEntity parameterEntity = new ObproxyParameterEntity();
        parameterEntity.setObproxyClusterId(clusterId);
        parameterEntity.setVersion(parameterVersion);
        parameterEntity.setName(param.getName());
        parameterEntity.setVid(param.getVid());
        parameterEntity.setVip(param.getVip());
        parameterEntity.setVport(param.getVport());
        parameterEntity.setClusterName(param.getClusterName());
        parameterEntity.setTenantName(param.getTenantName());
        parameterEntity.setConfigLevel(param.getConfigLevel());
        if (param instanceof ChangeObproxyParameterParam) {
            parameterEntity.setValue(((ChangeObproxyParameterParam) param).getNewValue().trim());
        }
        return parameterEntity;
    }

    /**
     * Runs the level checks first, then collects every read-only name in the batch so one error
     * reports all of them at once rather than the first only.
     */
    private <T extends LevelObproxyParameterParam> void validateParams(List<T> params) {
        validateConfigLevelParams(params);
        List<String> readonlyParams =
                params.stream().map(LevelObproxyParameterParam::getName)
                        .filter(this::isReadOnlyParameter)
                        .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(readonlyParams)) {
            throw new com.veldevel.ocp.core.exception.IllegalArgumentException(
                    ErrorCodes.OBPROXY_PARAMETER_READONLY, new Object[] {readonlyParams});
        }
    }

    /**
     * Stops at the first invalid entry. A non-null level is required; CLUSTER needs a cluster
     * name, TENANT needs cluster and tenant names, VIP needs a vip, and any non-global level needs
     * a whitelisted name. Example: proxy_route_policy at VIP with a vip passes, while listen_port
     * at CLUSTER is rejected.
     */
    private <T extends LevelObproxyParameterParam> void validateConfigLevelParams(List<T> params) {
        for (LevelObproxyParameterParam param : params) {
            illegalArgs(param.getConfigLevel() != null, "config_level cannot be NULL");
            if (ConfigLevel.LEVEL_CLUSTER.equals(param.getConfigLevel())) {
                illegalArgs(StringUtils.isNotBlank(param.getClusterName()),
                        "clusterName cannot be NULL when config_level is LEVEL_CLUSTER");
            }
            if (ConfigLevel.LEVEL_TENANT.equals(param.getConfigLevel())) {
                illegalArgs(StringUtils.isNotBlank(param.getClusterName()),
                        "clusterName cannot be NULL when config_level is LEVEL_CLUSTER");
                illegalArgs(StringUtils.isNotBlank(param.getTenantName()),
                        "tenantName cannot be NULL when config_level is LEVEL_TENANT");
            }
            if (ConfigLevel.LEVEL_VIP.equals(param.getConfigLevel())) {
                illegalArgs(StringUtils.isNotBlank(param.getVip()),
                        "vip cannot be NULL when config_level is LEVEL_VIP");
            }
            if (!ConfigLevel.LEVEL_GLOBAL.equals(param.getConfigLevel())) {
                illegalArgs(PROXY_LEVEL_PARAM_WHITELIST.contains(param.getName()),
                        param.getName() + " does not support changes，at config level=" + param.getConfigLevel());
            }
        }
    }

    /**
     * Re-applies the cluster's current stored version to chosen servers without creating a new
     * version. It is refused for OB_SHARDING clusters when the prohibit property is on.
     */
    @Transactional(rollbackFor = Exception.class)
    public TaskInstance refreshObproxyServerParameter(Long clusterId, RefreshObproxyServerParameterParam param) {
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        validateObShardingOperation(clusterEntity.getWorkMode());
        return submitRefreshObproxyParameterTask(clusterId, param.getObproxyServerIds(), false);
    }

    /**
     * Builds the refresh task used for deletes and manual refreshes; unlike the change path, it
     * starts with a plain StartNode. The server ids go into the context as strings. When
     * operateCluster is false, each server also gets a tag so the task is listed under that
     * server.
     */
    private TaskInstance submitRefreshObproxyParameterTask(
            Long clusterId, List<Long> serverIds, boolean operateCluster) {
        Context context = new Context();
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        context.put(ContextKey.OBPROXY_CLUSTER_ID, clusterEntity.getId().toString());
        context.put(ContextKey.OBPROXY_PARAMETER_VERSION, clusterEntity.getParameterVersion().toString());
        context.putList(ContextKey.OBPROXY_SERVER_IDS,
                serverIds.stream().map(String::valueOf).collect(Collectors.toList()));
        TemplateBuilder templateBuilder = new TemplateBuilder();
        Template template = templateBuilder.name(ObproxyOperationTaskName.REFRESH_OBPROXY)
                .addNode(new StartNode())
                .andThen(new PrepareRefreshObproxyTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new SyncObproxyParameterTask(), ContextKey.OBPROXY_SERVER_IDS)
                .andThen(new WaitNode())
                .andThen(new UpdateObproxyStatusTask(), ContextKey.OBPROXY_SERVER_IDS)
                .build();
        // Cluster-wide operations submit without tags; per-server refreshes attach one
        // OBPROXY_SERVER tag per id.
        if (operateCluster) {
            return taskInstanceManager.submitManualTask(template, context);
        } else {
            List<TaskTag> tags = serverIds.stream()
                    .map(serverId -> TaskTag.builder()
                            .objectType(TaskObjectType.OBPROXY_SERVER)
                            .objectId(serverId)
                            .build())
                    .toList();
            return taskInstanceManager.submitManualTask(template, context, tags);
        }
    }

    /**
     * Order per server: mark it refreshing, replay parameter rows up to the cluster version, then
     * set it back to the returned status with NORMAL operation. An exception on one server stops
     * the loop, leaving later servers untouched, and propagates to the caller.
     */
    @Transactional(rollbackFor = Exception.class)
    public void refreshObproxyParameterSync(Long clusterId, List<Long> serverIds) {
        ObproxyClusterEntity clusterEntity = obproxyDaoManager.nullSafeGetCluster(clusterId);
        for (Long serverId : serverIds) {
            ObproxyServerStatus obproxyServerStatus = prepareRefreshObproxy(serverId);
            syncObproxyParameter(clusterId, serverId, clusterEntity.getParameterVersion());
            updateObproxyStatus(serverId, obproxyServerStatus, OperateStatus.NORMAL);
        }
    }

    /**
     * Moves the server into REFRESHING with OPERATING, passing RUNNING and NORMAL as the other
     * status arguments. It always returns RUNNING, which refreshObproxyParameterSync restores once
     * the sync finishes.
     */
    private ObproxyServerStatus prepareRefreshObproxy(Long serverId) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerStatus formerStatus = ObproxyServerStatus.RUNNING;
        ObproxyServerStatus workStatus = ObproxyServerStatus.REFRESHING;
        obproxyService.updateObproxyServerStatusAndOperateStatus(
                serverId, workStatus, formerStatus, OperateStatus.OPERATING, OperateStatus.NORMAL
        );
        log.info("[AbstractPrepareObproxyTask] serverId: {}, update status to: {}", serverId, workStatus);
        log.info("[AbstractPrepareObproxyTask] update status finished.");
        return ObproxyServerStatus.RUNNING;
    }

    /**
     * Pushes to one server every stored row newer than its applied version up to paramVersion,
     * then records paramVersion on the server. When the server is already at or past paramVersion
     * the map stays empty, nothing is pushed, and the server version is still written as
     * paramVersion.
     */
    @Override
    public void syncObproxyParameter(Long clusterId, Long serverId, Long paramVersion) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        SystemOdpOperatorFactory systemObproxyOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        Long serverParameterVersion = serverEntity.getParameterVersion();
        // Fetched from the container so listObproxyParameters runs through the bean rather than as
        // a direct self-call.
        ObproxyParameterServiceImpl obproxyParameterService =
                BeanUtils.getBean(ObproxyParameterServiceImpl.class);
        Set<ObproxyParameterEntity> obproxyParameterEntities = obproxyParameterService.listObproxyParameters(clusterId);
        Map<List<Object>, ObproxyParameterEntity> obproxyParameterMap = new HashMap<>();
        // Replays every stored version after the one this server last applied, up to the target,
        // oldest first. A later version overwrites an earlier one of the same entry, so only the
        // newest value per entry gets pushed. For example, server at 3 and target 5 applies
        // versions 4 and 5.
        for (long version = serverParameterVersion + 1; version <= paramVersion; version++) {
            // Copied into an effectively final local so the lambda below can use it.
            long checkVersion = version;
            List<ObproxyParameterEntity> parameterEntities = obproxyParameterEntities.stream()
                .filter(entity -> checkVersion == entity.getVersion())
                .collect(Collectors.toList());
            // An entry is a parameter name at one config level and scope.
            for (ObproxyParameterEntity parameterEntity : parameterEntities) {
                // The key covers name, level and every scope field, so the same name at global
                // level and at a tenant level stays as two separate entries.
                obproxyParameterMap.put(Arrays.asList(parameterEntity.getName(), parameterEntity.getConfigLevel(),
                        parameterEntity.getClusterName(), parameterEntity.getTenantName(), parameterEntity.getVid(),
                        parameterEntity.getVip(), parameterEntity.getVport()), parameterEntity);
            }
        }
        // Created from the server id after the replay map is built, so no remote connection is
        // opened until there is something to push or the method is about to record the version.
        OdpOperator obproxyOperator = systemObproxyOperatorFactory.createOdpOperator(serverId);
        List<String> setFailureParameters = new ArrayList<>();
        for (ObproxyParameterEntity obproxyParameterEntity : obproxyParameterMap.values()) {
            OdpParameter odpParameter = OdpParameter.builder()
                    .configLevel(obproxyParameterEntity.getConfigLevel())
                    .vid(obproxyParameterEntity.getVid())
                    .vip(obproxyParameterEntity.getVip())
                    .vport(obproxyParameterEntity.getVport())
                    .clusterName(obproxyParameterEntity.getClusterName())
                    .tenantName(obproxyParameterEntity.getTenantName())
                    .name(obproxyParameterEntity.getName())
                    .value(obproxyParameterEntity.getValue())
                    .build();

            try {
                // A null value at a non-global level means the entry was deleted and is removed
                // from the server; a global entry is always set, even when its value is null.
                if (!odpParameter.getConfigLevel().equals(ConfigLevel.LEVEL_GLOBAL) && null == odpParameter.getValue()) {
                    obproxyOperator.deleteParameter(odpParameter);
                    log.info("delete parameter for obproxy {}: {}", serverEntity.getIp(), odpParameter.getKey());
                } else {
                    obproxyOperator.setParameter(odpParameter);
                    log.info("set parameter for obproxy {}: {} = {}", serverEntity.getIp(), odpParameter.getName(),
                            odpParameter.getValue());
                }
            } catch (Exception ex) {
                log.error("Set parameter to obproxy failed, parameter={}", odpParameter.getName(), ex);
                setFailureParameters.add(odpParameter.getName());
            }
        }
        log.info("Modify parameters for obproxy finish, failed parameter name list: {}", setFailureParameters);
        // Thrown before the version is saved, so a server with any failed parameter keeps its old
        // version and the next sync replays the whole range again.
        require(setFailureParameters.isEmpty(),
                ErrorCodes.OBPROXY_PROXY_PARAMETER_SET_FAILURE, new Object[] {setFailureParameters});
        serverEntity.setParameterVersion(paramVersion);
        obproxyServerRepository.saveAndFlush(serverEntity);
    }

    /**
     * Pages templates; with no request or a blank nameLike every row matches through the
     * always-true conjunction. Otherwise the name is matched with LIKE on both sides of the given
     * text, passed as typed, so % or _ in it act as wildcards.
     */
    @Transactional(rollbackFor = Exception.class)
    public Page<ObproxyParameterTemplate> listObproxyParameterTemplates(
            QueryObproxyParameterTemplateRequest request, Pageable pageable) {
        Specification<ObproxyParameterTemplateEntity> spec =
                (root, query, criteriaBuilder) -> criteriaBuilder.conjunction();
        if (request != null && StringUtils.isNotBlank(request.getNameLike())) {
            spec = (root, query, criteriaBuilder) -> {
                Predicate predicate =
                    criteriaBuilder.like(root.get("name"), "%" + request.getNameLike() + "%");
                return criteriaBuilder.and(predicate);
            };
        }

        return obproxyParameterTemplateRepository.findAll(spec, pageable).map(this::mapToModel);
    }

    /**
     * Throws OBPROXY_PARAMETER_TEMPLATE_NOT_FOUND for an unknown id; built-in templates come back
     * with localized name and description.
     */
    @Transactional(rollbackFor = Exception.class)
    public ObproxyParameterTemplate getObproxyParameterTemplate(Long templateId) {
        return mapToModel(nullSafeGetTemplateEntity(templateId));
    }

    /**
     * Checks the name before normalizing, then removes duplicate parameter names and stamps
     * creator and modifier with the current user id before saving.
     */
    @Transactional(rollbackFor = Exception.class)
    public ObproxyParameterTemplate createObproxyParameterTemplate(ObproxyParameterTemplateRequest request) {
        checkTemplateNameNotExist(request.getName());
        request = normalizeParameterTemplateRequest(request);
        ObproxyParameterTemplateEntity entity = mapToEntity(request);
        updateCreator(entity);
        updateModifier(entity);
        return mapToModel(obproxyParameterTemplateRepository.saveAndFlush(entity));
    }

    /**
     * Built-in templates are rejected. The name check runs only when the name actually changes, so
     * saving under the same name is not refused as a duplicate of itself.
     */
    @Transactional(rollbackFor = Exception.class)
    public ObproxyParameterTemplate updateObproxyParameterTemplate(
            Long templateId, ObproxyParameterTemplateRequest request) {
        ObproxyParameterTemplateEntity templateEntity = nullSafeGetTemplateEntity(templateId);
        checkTemplateNotBuildIn(templateEntity);
        if (!org.apache.commons.lang.StringUtils.equals(templateEntity.getName(), request.getName())) {
            checkTemplateNameNotExist(request.getName());
        }
        templateEntity.setName(request.getName());
        templateEntity.setDescription(request.getDescription());
        // Existing item ids are reused by name, so a parameter kept in the request updates its row
        // instead of creating a new one; parameters dropped from the request leave the collection.
        Map<String, Long> itemName2IdMap = new HashMap<>();
        templateEntity.getItems().forEach(item -> itemName2IdMap.put(item.getName(), item.getId()));
        List<ObproxyParameterTemplateItemEntity> newItems = request.getParameters()
                .stream().map(parameter -> ObproxyParameterTemplateItemEntity
                        .builder()
                        .id(itemName2IdMap.get(parameter.getName()))
                        .name(parameter.getName())
                        .value(parameter.getValue())
                        .template(templateEntity)
                        .build()).collect(Collectors.toList());
        // The same collection instance is cleared and refilled rather than replaced, keeping the
        // entity's managed collection.
        templateEntity.getItems().clear();
        templateEntity.getItems().addAll(newItems);
        updateModifier(templateEntity);
        return mapToModel(obproxyParameterTemplateRepository.saveAndFlush(templateEntity));
    }

    /**
     * Built-in templates cannot be deleted; an unknown id throws before the built-in check.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteObproxyParameterTemplate(Long templateId) {
        ObproxyParameterTemplateEntity template = nullSafeGetTemplateEntity(templateId);
        checkTemplateNotBuildIn(template);
        obproxyParameterTemplateRepository.delete(template);
    }

    /**
     * Serializes the template's name, description and name/value items to YAML and returns it as a
     * resource; built-in names and descriptions are exported already localized.
     */
    public Resource exportObproxyParameterTemplate(Long templateId) {
        ObproxyParameterTemplateForExport exportTemplate = mapToExport(nullSafeGetTemplateEntity(templateId));
        try {
            String yaml = YamlFileUtils.toYaml(exportTemplate);
            log.info("Convert obproxy parameter template {} to yaml success.", exportTemplate.getName());
            return ResourceUtils.loadTextToResource(yaml);
        } catch (IOException ex) {
            log.error(
                    "Convert obproxy parameter template {} to yaml failed, ",
                    exportTemplate.getName(),
                    ex
            );
            throwException(
                    ErrorCodes.COMMON_EXPORT_PARAMETER_TEMPLATE_FAILED,
                    new Object[] {ex.getLocalizedMessage()}
            );
            // Reached only if throwException returns normally; the return satisfies the compiler.
            return null;
        }
    }

    /**
     * Turns an uploaded YAML template into a model without saving it. Each parameter gets its info
     * from the info table by name, or a name-only info when none is found, so unknown names are
     * kept rather than rejected.
     */
    public ObproxyParameterTemplate parseObproxyParameterTemplateFile(MultipartFile file) {
        try {
            ObproxyParameterTemplateForExport exportTemplate =
                    YamlFileUtils.fromYamlFile(file.getInputStream(), ObproxyParameterTemplateForExport.class);
            ObproxyParameterTemplate template = new ObproxyParameterTemplate();
            template.setName(exportTemplate.getName());
            template.setDescription(exportTemplate.getDescription());
            List<ParameterInfoWithValue> parameterList = new ArrayList<>();
            for (ObproxyParameterTemplateForExport.ObproxyParameter param : exportTemplate.getParameters()) {
                ParameterInfoWithValue parameterWithValue = new ParameterInfoWithValue();
                Optional<ParameterInfo> parameterInfo = getObproxyParameterInfo(param.getName());
                if (!parameterInfo.isPresent()) {
                    log.info("Could not find parameter info of {}, just put name into its info.", param.getName());
                    ParameterInfo infoWithNameOnly = new ParameterInfo();
                    infoWithNameOnly.setName(param.getName());
                    parameterWithValue.setParameter(infoWithNameOnly);
                } else {
                    parameterWithValue.setParameter(parameterInfo.get());
                }
                parameterWithValue.setValue(param.getValue());
                parameterList.add(parameterWithValue);
            }
            template.setParameters(parameterList);
            return template;
        } catch (IOException ex) {
            log.error("Parse obproxy parameter template file failed, ", ex);
            throwException(
                    ErrorCodes.COMMON_PARSE_PARAMETER_TEMPLATE_FILE_FAILED,
                    new Object[] {ex.getLocalizedMessage()}
            );
            // Reached only if throwException returns normally, as in the export method.
            return null;
        }
    }

    /**
     * Only the id is set on the user; the reference is resolved by persistence, so the username
     * shows up when the entity is read back.
     */
    private void updateCreator(ObproxyParameterTemplateEntity entity) {
        UserEntity creator = new UserEntity();
        creator.setId(authenticationFacade.currentUserId());
        entity.setCreator(creator);
    }

    private void updateModifier(ObproxyParameterTemplateEntity entity) {
        UserEntity modifier = new UserEntity();
        modifier.setId(authenticationFacade.currentUserId());
        entity.setModifier(modifier);
    }

    /**
     * Each item points back to the new template entity, so saving the template saves its items
     * with it.
     */
    private ObproxyParameterTemplateEntity mapToEntity(ObproxyParameterTemplateRequest request) {
        ObproxyParameterTemplateEntity entity = ObproxyParameterTemplateEntity.builder()
                .name(request.getName())
                .description(request.getDescription())
                .build();
        List<ObproxyParameterTemplateItemEntity> items = request.getParameters()
                .stream().map(param -> ObproxyParameterTemplateItemEntity
                        .builder()
                        .name(param.getName())
                        .value(param.getValue())
                        .template(entity)
                        .build()).collect(Collectors.toList());
        entity.setItems(items);
        return entity;
    }

    /**
     * Removes duplicate names keeping the last value at the first position, because LinkedHashMap
     * keeps the original insertion order on replace. Example: a=1, b=2, a=3 becomes a=3, b=2.
     */
    private ObproxyParameterTemplateRequest normalizeParameterTemplateRequest(ObproxyParameterTemplateRequest request) {
        Map<String, ObproxyParameterParam> map = new LinkedHashMap<>();
        for (ObproxyParameterParam param : request.getParameters()) {
            map.put(param.getName(), param);
        }
        return Standard.apply(new ObproxyParameterTemplateRequest(), it -> {
            it.setName(request.getName());
            it.setDescription(request.getDescription());
            it.setParameters(new ArrayList<>(map.values()));
        });
    }

    /**
     * Rejects a name already stored, and also any name equal to a built-in template's localized
     * name in simplified Chinese, traditional Chinese or English. Built-ins store a message key,
     * so their displayed names would not otherwise match a raw name lookup.
     */
    private void checkTemplateNameNotExist(String name) {
        boolean exists = obproxyParameterTemplateRepository.findByNameEquals(name).isPresent();
        List<Locale> supportedLocaleList = Arrays.asList(Locale.PRC, Locale.TAIWAN, Locale.ENGLISH);
        List<ObproxyParameterTemplateEntity> builtInTemplates
                = obproxyParameterTemplateRepository.findAllBuiltInTemplates();
        Set<String> i18nBuiltinTemplateNames = new HashSet<>();
        for (ObproxyParameterTemplateEntity template : builtInTemplates) {
            supportedLocaleList.forEach(locale -> {
                String localizedName = i18nService.getLocalizedMessage(template.getName(), null, locale);
                i18nBuiltinTemplateNames.add(localizedName);
            });
        }
        require(!exists && !i18nBuiltinTemplateNames.contains(name),
                ErrorCodes.OBPROXY_PARAMETER_TEMPLATE_NAME_ALREADY_EXISTS, new Object[] {name});
    }

    /**
     * Any operation guarded by this check fails with
     * OBPROXY_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE for a built-in template.
     */
    private void checkTemplateNotBuildIn(ObproxyParameterTemplateEntity templateEntity) {
        require(!templateEntity.getBuiltIn(),
                ErrorCodes.OBPROXY_BUILTIN_PARAMETER_TEMPLATE_UNSUPPORTED_OPERATE, new Object[] {templateEntity.getName()});
    }

    private ObproxyParameterTemplateEntity nullSafeGetTemplateEntity(Long id) {
        return obproxyParameterTemplateRepository.findById(id).orElseThrow(() -> newException(
                ErrorCodes.OBPROXY_PARAMETER_TEMPLATE_NOT_FOUND, new Object[] {id}));
    }

    /**
     * Each item is enriched with info from the info table, one lookup per item. The name and
     * description set in the builder chain are set again below: built-ins get localized text, and
     * others keep the stored text.
     */
    private ObproxyParameterTemplate mapToModel(ObproxyParameterTemplateEntity entity) {
        ObproxyParameterTemplate.ObproxyParameterTemplateBuilder builder = ObproxyParameterTemplate.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .parameters(entity.getItems()
                        .stream()
                        .map(this::mapToModel)
                        .collect(Collectors.toList()))
                .createTime(entity.getCreateTime())
                .updateTime(entity.getUpdateTime())
                .createUser(entity.getCreator().getUsername())
                .updateUser(entity.getModifier().getUsername())
                .builtIn(entity.getBuiltIn());
        if (BooleanUtils.isTrue(entity.getBuiltIn())) {
            builder.name(i18nService.i18n(entity.getName()));
            builder.description(i18nService.i18n(entity.getDescription()));
        } else {
            builder.name(entity.getName());
            builder.description(entity.getDescription());
        }
        return builder.build();
    }

    /**
     * Same fallback as the import path: a name with no info row gets an info holding only the
     * name, so the item is never dropped.
     */
    private ParameterInfoWithValue mapToModel(ObproxyParameterTemplateItemEntity item) {
        ParameterInfoWithValue parameterWithValue = new ParameterInfoWithValue();
        parameterWithValue.setValue(item.getValue());
        Optional<ParameterInfo> parameterInfo = getObproxyParameterInfo(item.getName());
        if (parameterInfo.isPresent()) {
            parameterWithValue.setParameter(parameterInfo.get());
        } else {
            ParameterInfo infoWithNameOnly = new ParameterInfo();
            infoWithNameOnly.setName(item.getName());
            parameterWithValue.setParameter(infoWithNameOnly);
        }
        return parameterWithValue;
    }

    /**
     * Only name and value are exported per item; type, ranges and other info are left out, and the
     * import path looks them up again by name.
     */
    private ObproxyParameterTemplateForExport mapToExport(ObproxyParameterTemplateEntity entity) {
        ObproxyParameterTemplateForExport template = new ObproxyParameterTemplateForExport();
        if (BooleanUtils.isTrue(entity.getBuiltIn())) {
            template.setName(i18nService.i18n(entity.getName()));
            template.setDescription(i18nService.i18n(entity.getDescription()));
        } else {
            template.setName(entity.getName());
            template.setDescription(entity.getDescription());
        }

        List<ObproxyParameterTemplateForExport.ObproxyParameter> parameterList = entity.getItems().stream()
                .map(item -> {
                    ObproxyParameterTemplateForExport.ObproxyParameter param =
                            new ObproxyParameterTemplateForExport.ObproxyParameter();
                    param.setName(item.getName());
                    param.setValue(item.getValue());
                    return param;
                })
                .collect(Collectors.toList());
        template.setParameters(parameterList);
        return template;
    }

    /**
     * Looks up by name alone in the flat info table, not the versioned meta rows; which row wins
     * when several versions share a name is decided by the repository query.
     */
    private Optional<ParameterInfo> getObproxyParameterInfo(String name) {
        return obproxyParameterInfoRepository.findByName(name).map(this::mapToModel);
    }

    /**
     * Sets both statuses directly and flushes, with no check of the server's current status.
     */
    private void updateObproxyStatus(Long serverId, ObproxyServerStatus obproxyServerStatus,
            OperateStatus operateStatus) {
        ObproxyServerRepository obproxyServerRepository = BeanUtils.getBean(ObproxyServerRepository.class);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        serverEntity.setStatus(obproxyServerStatus);
        serverEntity.setOperateStatus(operateStatus);
        obproxyServerRepository.saveAndFlush(serverEntity);
    }

    /**
     * Blocks the operation only when the cluster runs in OB_SHARDING mode and the prohibit
     * property is enabled; every other mode is allowed whatever the property says.
     */
    private void validateObShardingOperation(ObproxyWorkMode workMode) {
        boolean isObSharding = workMode == ObproxyWorkMode.OB_SHARDING;
        boolean prohibitOperation = isObSharding && propertyManager.isObproxyProhibitObShardingOperation();
        require(!prohibitOperation, ErrorCodes.OBPROXY_OPERATION_PROHIBITED);
    }

}
