/*
 * A subtask whose run and retry do nothing and whose rollback undoes a parameter version written
 * for an obproxy cluster. It reads the cluster id and the parameter version that the set produced.
 * It deletes the parameter rows and then the parameter change rows stored under that cluster and
 * version. Finally it sets the cluster's parameter version to one less and saves the cluster. The
 * version in the context must be the one the set created, because rows are deleted only by exact
 * version match.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterChangeRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyParameterRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareSetObproxyParameterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare set obproxy parameter";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        return c;
    }

    @Override
    public Context retry(Context c) {
        // Retry reruns run, which returns the context unchanged.
        return run(c);
    }

    @Override
    public Context rollback(Context c) {
        Long obproxyClusterId = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_CLUSTER_ID);
        Long paramVersionAfterSet = ContextUtils.getContextLongValue(c, ContextKey.OBPROXY_PARAMETER_VERSION);

        // delete meta data
        log.info("Begin delete parameter meta data, obproxy={}", obproxyClusterId);
        ObproxyParameterRepository obproxyParameterRepository =
                BeanUtils.getBean(ObproxyParameterRepository.class);
        obproxyParameterRepository.deleteAllByObproxyClusterIdAndVersion(obproxyClusterId, paramVersionAfterSet);
        log.info("Delete obproxy parameter success, version={}", paramVersionAfterSet);
        // delete parameter change
        ObproxyParameterChangeRepository obproxyParameterChangeRepository =
                BeanUtils.getBean(ObproxyParameterChangeRepository.class);
        obproxyParameterChangeRepository
                .deleteAllByObproxyClusterIdAndVersion(obproxyClusterId, paramVersionAfterSet);
        log.info("Delete obproxy parameter change success, version={}", paramVersionAfterSet);
        // restore obproxy cluster meta
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        // Versions are expected to rise by one for each set. For example, version 5 in the context
        // has its rows deleted and the cluster goes back to 4. A version of 0 would leave -1.
        long versionAfterRollback = paramVersionAfterSet - 1;
        obproxyClusterEntity.setParameterVersion(versionAfterRollback);
        obproxyDaoManager.saveCluster(obproxyClusterEntity);
        log.info("Set obproxy cluster parameter version to {} success.", versionAfterRollback);
        return c;
    }

    @Override
    public void cancel() {}
}
