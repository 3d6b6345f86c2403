/*
 * A subtask whose run step does nothing and whose rollback removes ob link records for one obproxy
 * cluster. Rollback reads the obproxy cluster id and the list of OB cluster names from the
 * context. For each name it looks up a list of OB cluster id strings stored under a key built by
 * obClusterIdsKey. If ids are found, deleteObLinks is called with them; if not, the overload that
 * takes only the name is called.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareObLinkTask implements Subtask {

    /**
     * Appended to an OB cluster name to form the context key for that cluster's id list, e.g. name
     * "c1" gives key "c1.obClusterIds".
     */
    private static final String OB_CLUSTER_IDS_SUFFIX = ".obClusterIds";

    @Override
    public String getName() {
        return "Prepare ob link";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        log.info("need to do nothing when run");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("delete oblink info when rollback");
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_CLUSTER_ID);
        List<String> obClusterNames = ContextUtils.getContextList(c, ContextKey.OB_CLUSTER_NAMES);
        obClusterNames.forEach(obClusterName -> {
            List<String> obClusterIdStrs = c.getList(obClusterIdsKey(obClusterName));
            // A null list and an empty list both go to the else branch, because
            // CollectionUtils.isNotEmpty is false for each.
            if (CollectionUtils.isNotEmpty(obClusterIdStrs)) {
                // Long.valueOf throws NumberFormatException on a non-numeric entry, and the
                // exception ends the forEach, so the remaining names are not processed.
                List<Long> obClusterIds = obClusterIdStrs.stream()
                    .map(Long::valueOf)
                    .collect(Collectors.toList());
                obproxyService.deleteObLinks(clusterId, obClusterName, obClusterIds);
            } else {
                obproxyService.deleteObLinks(clusterId, obClusterName);
            }
        });
        return c;
    }

    /**
     * Public and static so that code storing the ids and this rollback build the same key.
     */
    public static String obClusterIdsKey(String obClusterName) {
        return obClusterName + OB_CLUSTER_IDS_SUFFIX;
    }
}
