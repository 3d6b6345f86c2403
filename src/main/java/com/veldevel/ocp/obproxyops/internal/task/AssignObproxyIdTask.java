/*
 * Gives a proxy_id to obproxy servers whose version is after 4.2.3.0. run gathers server ids from
 * the context and loads the servers. It keeps those newer than that version and hands them to
 * McObproxyIdHelper in multi-cluster mode or to ObproxyIdHelper otherwise. rollback only logs.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.util.McObproxyIdHelper;
import com.veldevel.ocp.obproxyops.util.ObproxyIdHelper;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class AssignObproxyIdTask implements Subtask {
    @Override
    public String getName() {
        return "Assign proxy_id to obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> obproxyServerIds = ContextUtils.getContextLongList(ctx, ContextKey.OBPROXY_SERVER_IDS);
        if (CollectionUtils.isEmpty(obproxyServerIds)) {
            // When no id list is present, the task falls back to the single server id, so it works
            // with either a list or one server in the context.
            obproxyServerIds = Collections.singletonList(ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_SERVER_ID));
        }
        // Spring Data's findAllById returns nothing for ids with no matching row instead of
        // failing.
        List<ObproxyServerEntity> obproxyServerList = Beans.obproxyServerRepository().findAllById(obproxyServerIds);
        List<ObproxyServerEntity> needAssignIdObproxyServers = obproxyServerList.stream().filter(obproxy ->
                ObSdkUtils.versionAfter(obproxy.getVersion(),
                        "4.2.3.0")).collect(Collectors.toList());
        // If every server is too old, or none was found, the task ends here without calling either
        // helper.
        if (CollectionUtils.isEmpty(needAssignIdObproxyServers)) {
            log.info("No obproxy server needs to assign proxy_id, because the versions of obproxies are lower than {}.",
                    "4.2.3.0");
            return ctx;
        }

        if (!Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            ObproxyIdHelper obproxyIdHelper = BeanUtils.getBean(ObproxyIdHelper.class);
            obproxyIdHelper.assignObproxyId(needAssignIdObproxyServers);
        } else {
            McObproxyIdHelper mcObproxyIdHelper = BeanUtils.getBean(McObproxyIdHelper.class);
            mcObproxyIdHelper.assignObproxyId(needAssignIdObproxyServers);
        }

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {}
}
