/*
 * For each binlog instance linked to the context's obproxy cluster, writes two tenant-level
 * obproxy parameters for that instance's tenant. The first is init_sql, with the compat-mode
 * statement merged in. The second is binlog_service_ip, taken from the binlog cluster's address
 * and port. run returns early when no instance is linked. For each instance it reads init_sql at
 * tenant, cluster and global level, keeps the most specific value, rewrites it through
 * getNewInitSqlParamValue, and writes both parameters through setTenantLevelParam. Rollback does
 * nothing.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.binlog.BinlogLinkService;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.binlog.BinlogInstance;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.enums.ConfigLevel;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <pre>
 * For every binlog instance related to the obproxy cluster of the current {@link ObproxyServerEntity},
 * set tenant level obproxy parameters:
 *
 * 1. set init_sql as follow, then must use ';' as suffix:
 * ${init_sql};set _show_ddl_in_compat_mode = 1;
 *
 * 2. set binlog_service_ip as ${binlogClusterIp}:${binlogClusterPort} -- e.g: 203.0.113.10:2983
 *
 * </pre>
 *
 */
@Slf4j
public class SyncObproxyBinlogParameterTask implements Subtask {

    private static final String INIT_SQL_KEY = "init_sql";

    /**
     * Statement merged into init_sql. It is matched as a substring, so any existing occurrence
     * prevents a second copy.
     */
    private static final String INIT_SQL_VALUE = "set _show_ddl_in_compat_mode = 1";

    private static final String BINLOG_SERVICE_IP_KEY = "binlog_service_ip";

    @Override
    public String getName() {
        return "Sync obproxy binlog parameter";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);

        BinlogLinkService binlogLinkService = BeanUtils.getBean(BinlogLinkService.class);
        // The returned ids are used as binlog instance ids in the lookup below.
        List<Long> binlogInstanceIds = binlogLinkService.listTenantBinlogServiceIdsByObproxyClusterId(obproxyClusterId);
        if (CollectionUtils.isEmpty(binlogInstanceIds)) {
            log.info("Current obproxy cluster={} do not relate to any binlog instance, no need set parameter about binlog.",
                    obproxyClusterId);
            return ctx;
        }

        BinlogInstanceService binlogInstanceService = BeanUtils.getBean(BinlogInstanceService.class);
        List<BinlogInstance> binlogInstanceList = binlogInstanceService.listBinlogInstancesByIds(binlogInstanceIds);

        Long obproxyServerId = ContextUtils.getObproxyServerId(ctx);
        // The server entity is used only for logging and for building the operator inside
        // setTenantLevelParam.
        ObproxyServerEntity obproxyServer = Beans.obproxyDaoManager().nullSafeGetServer(obproxyServerId);
        SystemOdpOperatorFactory systemOdpOperatorFactory = Beans.systemOdpOperatorFactory();
        // This operator, created from the server id, is used only for the reads. Each write
        // creates its own operator from the server entity.
        OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(obproxyServerId);
        for (BinlogInstance binlogInstance : binlogInstanceList) {
            // 1. get current init_sql OdpParameter at tenant, cluster and global level
            Optional<OdpParameter> tenantLevelParam =
                    getLayeredParameter(odpOperator, buildQueryInput(INIT_SQL_KEY, binlogInstance, ConfigLevel.LEVEL_TENANT));
            Optional<OdpParameter> clusterLevelParam =
                    getLayeredParameter(odpOperator, buildQueryInput(INIT_SQL_KEY, binlogInstance, ConfigLevel.LEVEL_CLUSTER));
            Optional<OdpParameter> globalLevelParam =
                    getLayeredParameter(odpOperator, buildQueryInput(INIT_SQL_KEY, binlogInstance, ConfigLevel.LEVEL_GLOBAL));

            // 2. take the value of the most specific level that is present
            String oldParamValue = "";
            // Tenant level wins over cluster level, which wins over global level; a null value
            // counts as empty.
            if (tenantLevelParam.isPresent()) {
                oldParamValue = Objects.toString(tenantLevelParam.get().getValue(), "");
            } else if (clusterLevelParam.isPresent()) {
                oldParamValue = Objects.toString(clusterLevelParam.get().getValue(), "");
            } else if (globalLevelParam.isPresent()) {
                String globalValue = globalLevelParam.get().getValue();
                oldParamValue = (globalValue == null) ? "" : globalValue;
            }

            // 3. set new value for parameter init_sql
            setTenantLevelParam(INIT_SQL_KEY, getNewInitSqlParamValue(oldParamValue), obproxyServer, binlogInstance);

            // 4. set new value for parameter binlog_service_ip
            Long binlogClusterId = binlogInstance.getBinlogClusterId();
            BinlogCluster binlogCluster = BeanUtils.getBean(BinlogClusterService.class)
                    .getBinlogCluster(binlogClusterId);
            String binlogServiceIpParamValue = binlogCluster.getAddress() + ":" + binlogCluster.getPort();
            setTenantLevelParam(BINLOG_SERVICE_IP_KEY, binlogServiceIpParamValue, obproxyServer, binlogInstance);
            log.info("Success set obproxy={} parameter for binlog instance={}.", obproxyServer.getIp(),
                    binlogInstance.getName());
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

    private String getNewInitSqlParamValue(String oldParamValue) {
        // The old value is trimmed first. Examples: "" gives "set _show_ddl_in_compat_mode = 1;";
        // "set a=1" gives "set a=1;set _show_ddl_in_compat_mode = 1;"; a value that already holds
        // the statement with no trailing semicolon just gains ";". Running it on its own output
        // returns the same string, so repeated syncs do not grow the value.
        String newParamValue = oldParamValue.trim();
        if (!newParamValue.contains(INIT_SQL_VALUE)) {
            // separate the appended statement from the existing ones
            if (!StringUtils.isBlank(newParamValue) && !newParamValue.endsWith(";")) {
                newParamValue += ";";
            }
            newParamValue += INIT_SQL_VALUE;
        }
        // the last one of init_sql option value must use ; as suffix
        if (!newParamValue.endsWith(";")) {
            newParamValue += ";";
        }
        log.info("oldParamValue={}, newParamValue={}", oldParamValue, newParamValue);
        return newParamValue;
    }

    private void setTenantLevelParam(String key, String value, ObproxyServerEntity obproxyServer,
            BinlogInstance binlogInstance) {
        String obClusterName = binlogInstance.getTenant().getClusterName();
        String obTenantName = binlogInstance.getTenant().getTenantName();
        // The parameter is scoped by the binlog instance's OB cluster and tenant names, not by the
        // obproxy cluster.
        OdpParameter param = OdpParameter.builder().tenantName(obTenantName).clusterName(obClusterName).name(key)
                .value(value).configLevel(ConfigLevel.LEVEL_TENANT).build();
        OdpOperator odpOperator = Beans.systemOdpOperatorFactory().createOdpOperator(obproxyServer);
        odpOperator.setParameter(param);
        log.info("Set obproxy={} parameter={}", obproxyServer.getIp(), param);
    }

    /**
     * Only the first returned entry is used. An empty or null list means the parameter is not set
     * at that level.
     */
    private Optional<OdpParameter> getLayeredParameter(OdpOperator odpOperator, QueryLayeredParameterInput input) {
        List<OdpParameter> odpParameters = odpOperator.getLayeredParameter(input);
        if (CollectionUtils.isEmpty(odpParameters)) {
            return Optional.empty();
        }
        return Optional.of(odpParameters.get(0));
    }

    /**
     * The same cluster and tenant names are sent for every level, and only configLevel differs
     * between the three queries.
     */
    private QueryLayeredParameterInput buildQueryInput(String key, BinlogInstance binlogInstance,
            ConfigLevel configLevel) {
        String obClusterName = binlogInstance.getTenant().getClusterName();
        String obTenantName = binlogInstance.getTenant().getTenantName();
        return QueryLayeredParameterInput.builder()
                .name(key)
                .clusterName(obClusterName)
                .tenantName(obTenantName)
                .configLevel(configLevel)
                .build();
    }

}
