/*
 * Hands out unique proxy IDs across several OCP clusters and pushes them to proxy servers.
 * assignObproxyId runs under a distributed lock and calls generateObproxyId once for the whole
 * batch. It then sets two ODP parameters on each server and saves the ID on that server's entity.
 * generateObproxyId takes its starting point from a sequence held by the single leader cluster. It
 * gathers the IDs already held by servers on every cluster so that none of them is handed out
 * again, and the upper bound comes from PropertyManager.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McSequenceOperationManager;
import com.veldevel.ocp.core.mc.operation.ObProxyClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.util.McObproxyIdHelper;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.common.DistributedLockScope;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class McObproxyIdHelperImpl implements McObproxyIdHelper {

    private static final String SEQ_OBPROXY_ID = "seq-obproxy-id";
    private static final String CLIENT_SESSION_ID_VERSION = "client_session_id_version";
    private static final String PROXY_ID = "proxy_id";
    private static final String USE_CLIENT_SESSION_ID_VERSION = "2";

    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    /**
     * Optional bean; when it is absent, generateObproxyId fails its first check, so this helper
     * can only produce IDs where the cluster manager exists.
     */
    @Autowired(required = false)
    private OcpClusterManager ocpClusterManager;
    @Autowired
    private SystemOdpOperatorFactory systemOdpOperatorFactory;

    /**
     * Returns n IDs between 1 and the configured maximum and skips every ID held by a server on
     * any cluster, then moves the leader's sequence on. When assignObproxyId in this class calls
     * it, the call does not pass through the Spring proxy, so it runs inside the caller's
     * transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Long> generateObproxyId(int n) {
        ExceptionUtils.unExpected(ocpClusterManager != null,
                "ocpClusterManager is null", "please check if multi-cluster is enabled");
        List<OcpCluster> allOcpClusters = ocpClusterManager.getAllOcpClusters();
        List<OcpCluster> leaderOcp = allOcpClusters
                .stream()
                .filter(ocpCluster -> OcpClusterRole.LEADER.equals(ocpCluster.getRole()))
                .collect(Collectors.toList());
        // Exactly one leader must exist, because the sequence that orders the IDs is read from and
        // written back to that one cluster.
        ExceptionUtils.unExpected(CollectionUtils.isNotEmpty(leaderOcp) && leaderOcp.size() == 1,
                "generate proxy_id failed", "can not find leader ocp cluster or find more than one leader ocp cluster");
        McSequenceOperationManager mcSequenceOperationManager =
                OcpMultiClusterOperationManagers.getMcSequenceOperationManager(leaderOcp.get(0));
        // Union over all clusters; a null obproxy ID means the server has none yet, so it is
        // dropped before the check below.
        Set<Long> usedProxyId = new HashSet<>();
        for (OcpCluster ocpCluster : allOcpClusters) {
            ObProxyClusterOperationManager obProxyClusterOperationManager =
                    OcpMultiClusterOperationManagers.getObProxyClusterOperationManager(ocpCluster);
            List<Long> usedProxyIdInCurrentOcp = obProxyClusterOperationManager.listAllObproxyServer().stream()
                    .map(ObproxyServerEntity::getObproxyId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            usedProxyId.addAll(usedProxyIdInCurrentOcp);
        }
        Integer maxObproxyIds = propertyManager.getObproxyIdMaxValue();
        // The used count plus n must fit within the maximum; for example, 8 used IDs with a
        // maximum of 10 allow at most n = 2. This bounds how many free values the loop below must
        // find.
        ExceptionUtils.require(usedProxyId.size() + n <= maxObproxyIds, ErrorCodes.OBPROXY_PROXY_ID_EXHAUSTED,
                maxObproxyIds);
        long startId = mcSequenceOperationManager.getSequence(SEQ_OBPROXY_ID);
        List<Long> generatedObproxyIds = new ArrayList<>(n);
        long endId = startId;
        // Walks forward from startId, keeps IDs not in use, and wraps from the maximum back to 1.
        // Example with maximum 8, used {3, 4}, startId 2 and n = 3: 2 is kept, 3 and 4 are
        // skipped, 5 and 6 are kept, and endId stops at 7.
        while (generatedObproxyIds.size() < n) {
            if (!usedProxyId.contains(endId)) {
                generatedObproxyIds.add(endId);
            }
            endId++;
            if (endId > maxObproxyIds) {
                endId = 1;
            }
        }
        // Records endId, the first ID the walk did not visit, together with startId + 1; in the
        // example above these are 7 and 3.
        mcSequenceOperationManager.updateSequence(SEQ_OBPROXY_ID, startId + 1, endId);
        return generatedObproxyIds;
    }

    /**
     * Uses the same lock name and scope as ObproxyIdHelperImpl.assignObproxyId.
     */
    @DistributedLock(name = "obproxy-assign-proxyId", scope = DistributedLockScope.ALL)
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void assignObproxyId(List<ObproxyServerEntity> obproxyServerList) {
        // An empty list returns before any sequence is read or written.
        if (obproxyServerList.isEmpty()) {
            return;
        }
        int n = obproxyServerList.size();
        // All n IDs are taken in one call, and the i-th ID goes to the i-th server in list order.
        List<Long> proxyIdList = generateObproxyId(n);
        List<String> setProxyIdFailedIpList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ObproxyServerEntity obproxyServerEntity = obproxyServerList.get(i);
            Long proxyId = proxyIdList.get(i);
            try {
                OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(obproxyServerEntity);
                // client_session_id_version is set to 2 before proxy_id. The entity is saved only
                // after both calls return, so a server whose parameter update throws does not get
                // the new ID stored.
                odpOperator.setParameter(CLIENT_SESSION_ID_VERSION, USE_CLIENT_SESSION_ID_VERSION);
                odpOperator.setParameter(PROXY_ID, String.valueOf(proxyId));
                obproxyServerEntity.setObproxyId(proxyId);
                obproxyServerRepository.saveAndFlush(obproxyServerEntity);
                log.info("Set proxy_id {} to obproxy {} success.", proxyId, obproxyServerEntity.getIp());
            } catch (Exception ex) {
                // A failure is recorded by IP and the loop goes on, so one unreachable server does
                // not stop the rest.
                setProxyIdFailedIpList.add(obproxyServerEntity.getIp());
                log.info("Set proxy_id {} to obproxy {} failed, exception is ", proxyId, obproxyServerEntity.getIp(), ex);
            }
        }
        // All failing IPs are reported together in one error after every server has been tried.
        ExceptionUtils.require(setProxyIdFailedIpList.isEmpty(), ErrorCodes.OBPROXY_SET_PROXY_ID_FAILED,
                setProxyIdFailedIpList);
    }

}
