/*
 * Subtask that stops each listed obproxy server from taking new requests by setting its load
 * balance resource value to 0, leaving its recorded LB status unchanged. Server ids come from the
 * context as strings and are converted to Long, and a missing list makes both steps no-ops. Run
 * and rollback walk the same list: run lowers ONLINE servers to 0 and rollback sets ONLINE servers
 * back to 100. Both steps therefore depend on the status the server entity still reports. A
 * service error on one server is logged and skipped, but an unexpected status stops run with an
 * exception.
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
public class PreventOdpFromAcceptingRequestTask implements Subtask {

    @Override
    public String getName() {
        return "Prevent obproxy from accepting new request";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        List<String> serverIds = c.getList(ContextKey.OBPROXY_SERVER_IDS);
        if (serverIds != null) {
            // Long::new parses each string, so a non-numeric id throws NumberFormatException and
            // the remaining servers are not processed.
            serverIds.stream().map(Long::new).forEach(
                id -> preventOdpFromAcceptingRequest(id, obproxyLbService, obproxyService));
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        ObproxyLbService obproxyLbService = BeanUtils.getBean(ObproxyLbService.class);
        ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);

        List<String> serverIds = c.getList(ContextKey.OBPROXY_SERVER_IDS);
        if (serverIds != null) {
            serverIds.stream().map(Long::new).forEach(id -> restore(id, obproxyLbService, obproxyService));
        }
        return c;
    }

    @Override
    public void cancel() {

    }

    private void restore(Long serverId, ObproxyLbService obproxyLbService, ObproxyService obproxyService) {
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        log.info("current obproxy[{}] lb status: {}", serverEntity.getIp(), serverEntity.getLbStatus());

        // Only ONLINE servers are restored. Run never changes the LB status, so a server that was
        // ONLINE before run is still ONLINE here and gets its value set back to 100.
        if (serverEntity.getLbStatus() == ObproxyLBStatus.ONLINE) {
            // A failure is logged rather than thrown, so rollback goes on with the remaining
            // servers.
            try {
                obproxyLbService.updateObproxyResourceWithoutChangingObproxyLBStatus(serverEntity, "100");
            } catch (Exception e) {
                log.warn("can not restore LB due to {}", e.getMessage(), e);
            }
        }
    }

    private void preventOdpFromAcceptingRequest(Long serverId, ObproxyLbService obproxyLbService,
        ObproxyService obproxyService) {
        ObproxyServerEntity serverEntity = obproxyService.nullSafeGetServer(serverId);
        log.info("current obproxy[{}] lb status: {}", serverEntity.getIp(), serverEntity.getLbStatus());

        switch (serverEntity.getLbStatus()) {
            // ONLINE servers get value 0. A service failure is only logged, so the task still
            // succeeds even when this server's value was not changed.
            case ONLINE:
                try {
                    obproxyLbService.updateObproxyResourceWithoutChangingObproxyLBStatus(serverEntity, "0");
                } catch (Exception e) {
                    log.warn("can not offline OBProxy from LB due to {}", e.getMessage(), e);
                }
                break;
            // OFFLINE servers are left as they are.
            case OFFLINE:
                break;
            // Any other status fails the task. The message tells the operator to wait for the
            // pending online/offline operation and retry, or to skip this step.
            default:
                throw new RuntimeException("obproxy offline failed because it's in wrong status["
                    + serverEntity.getLbStatus() + "], make sure previous online/offline operation finished" +
                    " and retry task, or just skip this process.");
        }
    }
}
