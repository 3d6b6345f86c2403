/*
 * Sets proxy parameters through the parent task's run, and on rollback undoes the change records
 * stored for the cluster at the parameter version held in the context. Each change record is
 * replayed against the live proxy server. A record that has a prior value is set back to that
 * value. A record with no prior value is deleted. If no operator can be created for the server,
 * rollback returns without reading any records.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyParameterChangeEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterChangeRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncObproxyParameterWhenSetTask extends SyncObproxyParameterTask {

    @Override
    public String getName() {
        return "Set obproxy parameter";
    }

    /**
     * Retry calls run again with the same context, so the whole set step is repeated rather than
     * resumed.
     */
    public Context retry(Context c) {
        return this.run(c);
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        Long serverId = ContextUtils.getObproxyServerId(ctx);
        // The version recorded after the set selects which change records to undo; records stored
        // under other versions of the same cluster are left alone.
        Long paramVersionAfterSet = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_PARAMETER_VERSION);
        SystemOdpOperatorFactory systemObproxyOperatorFactory = BeanUtils.getBean(SystemOdpOperatorFactory.class);
        log.info("Begin to rollback obproxy={} parameter.", serverId);
        OdpOperator obproxyOperator;
        try {
            // Connecting before the change records are loaded means an unreachable server ends
            // rollback early, with the context returned unchanged.
            obproxyOperator = systemObproxyOperatorFactory.createOdpOperator(serverId);
        } catch (Exception ex) {
            log.info("Exception occurs when connect obproxy={}, ", serverId, ex);
            log.info("Obproxy={} is down, no need to reset parameters when rollback.", serverId);
            return ctx;
        }
        ObproxyParameterChangeRepository obproxyParameterChangeRepository = BeanUtils.getBean(ObproxyParameterChangeRepository.class);
        List<ObproxyParameterChangeEntity> parameters = obproxyParameterChangeRepository.findAllByObproxyClusterIdAndVersion(clusterId, paramVersionAfterSet);
        for (ObproxyParameterChangeEntity param : parameters) {
            // A non-null prior value means the parameter existed before the set, so only its name
            // and old value are sent back; the scope fields are not passed on this path.
            if (param.getValueBefore() != null) {
                obproxyOperator.setParameter(param.getName(), param.getValueBefore());
            } else {
                log.warn("Parameter: {}, will delete it.", param);
                // With no prior value the set created the entry, so it is deleted using its full
                // scope (config level, vid, vip, vport, cluster name, tenant) to target that exact
                // entry; the value passed is null because valueBefore is null here.
                OdpParameter odpParameter = OdpParameter.builder().configLevel(param.getConfigLevel())
                    .vid(param.getVid()).vip(param.getVip()).vport(param.getVport()).clusterName(param.getClusterName())
                    .tenantName(param.getTenantName()).name(param.getName()).value(param.getValueBefore()).build();
                // Exceptions from setParameter or deleteParameter are not caught, so a failure on
                // one record stops the loop and leaves later records as they were.
                obproxyOperator.deleteParameter(odpParameter);
            }
        }
        log.info("Rollback parameter success.");
        return ctx;
    }

}
