/*
 * Subtask that sets the load balance resource value of each listed obproxy server back to 100
 * without changing its recorded LB status. Ids come from the context as strings, are parsed to
 * Long and handled one at a time, and a missing list makes run a no-op. Unlike the rollback in
 * PreventOdpFromAcceptingRequestTask, a service error here is not caught, so it fails the task and
 * stops the remaining servers.
 */
package com.veldevel.ocp.obproxyops.internal.lb.task;

import com.veldevel.ocp.core.constant.obproxy.ObproxyLBStatus;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.obproxyops.lb.ObproxyLbService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RestoreObproxyLBStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Restore obproxy weight";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);

        List<String> serverIds = c.getList(ContextKey.OBPROXY_SERVER_IDS);
        if (serverIds != null) {
            // Long::new throws NumberFormatException on a non-numeric id, which ends the loop at
            // that entry.
            serverIds.stream().map(Long::new).forEach(id -> restore(id, obproxyLbService, obproxyService));
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Rollback does not lower any value back to 0, so servers restored before a failure keep
        // value 100.
        log.info("need to do nothing.");
        return c;
    }

    @Override
    public void cancel() {
    }

    private void restore(Long serverId, ObproxyLbService obproxyLbService, ObproxyService obproxyService) {
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        log.info("current obproxy[{}] lb status: {}", serverEntity.getIp(), serverEntity.getLbStatus());

        // restore ONLINE obproxy weight, ignore obproxy in any other status
        if (serverEntity.getLbStatus() == ObproxyLBStatus.ONLINE) {
            // "100" is the value PreventOdpFromAcceptingRequestTask restores on rollback, the
            // counterpart of the "0" it sets to stop new requests.
            obproxyLbService.updateObproxyResourceWithoutChangingObproxyLBStatus(serverEntity, "100");
        }
    }
}
