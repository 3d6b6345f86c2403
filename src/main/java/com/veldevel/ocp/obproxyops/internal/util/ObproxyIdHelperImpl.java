/*
 * Hands out unique proxy IDs from the local metadata and pushes them to proxy servers.
 * generateObproxyId reads every server's stored ID from ObproxyServerRepository and checks that n
 * more fit under the configured maximum. It then walks the SequenceService sequence forward to
 * pick free IDs. assignObproxyId, under a distributed lock, takes a whole batch in one call and
 * sets each ID on its proxy through ODP parameters before saving it on the entity. The logic
 * matches McObproxyIdHelperImpl, except that the used set and the sequence come from this
 * deployment alone.
 */
package com.veldevel.ocp.obproxyops.internal.util;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obproxyops.util.ObproxyIdHelper;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.common.DistributedLockScope;
import com.veldevel.ocp.service.common.SequenceService;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import jakarta.annotation.Resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ObproxyIdHelperImpl implements ObproxyIdHelper {

    private static final String SEQ_OBPROXY_ID = "seq-obproxy-id";
    private static final String CLIENT_SESSION_ID_VERSION = "client_session_id_version";
    private static final String PROXY_ID = "proxy_id";
    private static final String USE_CLIENT_SESSION_ID_VERSION = "2";

    @Resource
    private SequenceService sequenceService;
    @Resource
    private PropertyManager propertyManager;
    @Resource
    private SystemOdpOperatorFactory systemOdpOperatorFactory;
    @Resource
    private ObproxyServerRepository obproxyServerRepository;

    /**
     * Returns n free IDs, starting from the sequence's next value and wrapping past the maximum
     * back to 1. For example, maximum 5, used {1, 5}, start 4 and n = 3 give 4, 2 and 3, with
     * endId left at 4.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Long> generateObproxyId(int n) {
        Set<Long> usedProxyId = obproxyServerRepository.findAll().stream()
                .map(ObproxyServerEntity::getObproxyId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        Integer maxProxyIds = propertyManager.getObproxyIdMaxValue();
        // Only servers with a stored ID count as used; the check bounds how many free values the
        // loop must find.
        ExceptionUtils.require(usedProxyId.size() + n <= maxProxyIds,
                ErrorCodes.OBPROXY_PROXY_ID_EXHAUSTED, maxProxyIds);
        long startId = sequenceService.nextVal(SEQ_OBPROXY_ID);
        List<Long> generatedObproxyIds = new ArrayList<>(n);
        long endId = startId;
        while (generatedObproxyIds.size() < n) {
            if (!usedProxyId.contains(endId)) {
                generatedObproxyIds.add(endId);
            }
            endId++;
            if (endId > maxProxyIds) {
                endId = 1;
            }
        }
        // Records endId, the first ID the walk did not visit, together with startId + 1.
        sequenceService.setNextVal(SEQ_OBPROXY_ID, startId + 1, endId);
        log.info("Generate {} proxy_id finish: {}", n, generatedObproxyIds);
        return generatedObproxyIds;
    }

    @DistributedLock(name = "obproxy-assign-proxyId", scope = DistributedLockScope.ALL)
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void assignObproxyId(List<ObproxyServerEntity> obproxyServerList) {
        // An empty list leaves the sequence untouched.
        if (obproxyServerList.isEmpty()) {
            return;
        }
        int n = obproxyServerList.size();
        // This self-call bypasses the Spring proxy, so generation shares this method's
        // transaction; IDs are matched to servers by list position.
        List<Long> proxyIdList = generateObproxyId(n);
        List<String> setProxyIdFailedIpList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            ObproxyServerEntity obproxyServerEntity = obproxyServerList.get(i);
            Long proxyId = proxyIdList.get(i);
            // Parameters are pushed before the entity is saved. Any exception adds the server's IP
            // to the failure list without stopping the loop.
            try {
                OdpOperator odpOperator = systemOdpOperatorFactory.createOdpOperator(obproxyServerEntity);
                odpOperator.setParameter(CLIENT_SESSION_ID_VERSION, USE_CLIENT_SESSION_ID_VERSION);
                odpOperator.setParameter(PROXY_ID, String.valueOf(proxyId));
                obproxyServerEntity.setObproxyId(proxyId);
                obproxyServerRepository.saveAndFlush(obproxyServerEntity);
                log.info("Set proxy_id {} to obproxy {} success.", proxyId, obproxyServerEntity.getIp());
            } catch (Exception ex) {
                setProxyIdFailedIpList.add(obproxyServerEntity.getIp());
                log.info("Set proxy_id {} to obproxy {} failed, exception is ", proxyId, obproxyServerEntity.getIp(), ex);
            }
        }
        // Every failing IP is reported in a single error once all servers have been tried.
        ExceptionUtils.require(setProxyIdFailedIpList.isEmpty(), ErrorCodes.OBPROXY_SET_PROXY_ID_FAILED, setProxyIdFailedIpList);
    }

}
