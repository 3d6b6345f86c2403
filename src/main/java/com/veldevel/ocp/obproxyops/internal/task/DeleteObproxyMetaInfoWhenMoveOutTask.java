/*
 * Variant of the delete task used when servers are moved out. It replaces only the load-balancer
 * hook, so cluster deletion calls deleteAllLBInstanceMetaOfCluster instead of
 * deleteAllLBInstanceOfCluster.
 */
package com.veldevel.ocp.obproxyops.internal.task;

import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteObproxyMetaInfoWhenMoveOutTask extends DeleteObproxyMetaInfoTask {
    @Override
    protected void deleteLBInstance(Long obproxyClusterId) {
        log.info("just delete all lb instance meta info of cluster: {}", obproxyClusterId);
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        obproxyLbService.deleteAllLBInstanceMetaOfCluster(obproxyClusterId);
    }
}
