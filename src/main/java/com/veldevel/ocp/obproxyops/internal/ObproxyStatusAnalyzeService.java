/*
 * Records status transitions of obproxy clusters and servers as they are published as Spring
 * events, tagging each record with the object type and id. It also answers status-analysis queries
 * for a single server through the base class. Exception diagnosis is done by the one connect
 * diagnoser, which the base class obtains through `getDiagnoserList`.
 */
package com.veldevel.ocp.obproxyops.internal;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.model.obproxy.ObproxyServer;
import com.veldevel.ocp.core.operation.status.AbstractStatusAnalyzeService;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.StatusTransitionService;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ObproxyStatusAnalyzeService extends AbstractStatusAnalyzeService {

    /**
     * An immutable single-element list that is shared by every call to `getDiagnoserList`.
     */
    private static final List<ExceptionDiagnoser> DIAGNOSER_LIST = Collections.singletonList(
            new ObproxyServerConnectDiagnoser()
    );

    @Autowired
    public ObproxyStatusAnalyzeService(StatusTransitionService statusTransitionService, I18nService i18nService) {
        super(statusTransitionService, i18nService);
    }

    protected List<ExceptionDiagnoser> getDiagnoserList() {
        return DIAGNOSER_LIST;
    }

    @EventListener
    public void handleObproxyClusterStatusTransition(ObproxyClusterStatusTransitionEvent event) {
        // The recorder is built in a chain: object and status first, then the optional exception
        // and observation, then `save` last. The from and to statuses are stored as strings via
        // `toString`.
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.OBPROXY_CLUSTER, event.getObproxyClusterId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        // The exception and the observation are each attached only when present, so a plain
        // transition is saved without either.
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    @EventListener
    public void handleObproxyServerStatusTransition(ObproxyServerStatusTransitionEvent event) {
        // Mirrors the cluster handler, but records against the server object type and the server
        // id.
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
                .object(OpsObjectType.OBPROXY_SERVER, event.getObproxyServerId())
                .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    /**
     * A server with a null status yields an empty result without querying the analysis. Otherwise
     * the status string and server id are passed to the base analysis, and its Optional is
     * returned flattened.
     */
    public Optional<StatusAnalysis> analyzeStatus(ObproxyServer obproxyServer) {
        return Optional.ofNullable(obproxyServer.getStatus())
                .flatMap(status -> analyzeObjectStatus(
                        OpsObjectType.OBPROXY_SERVER, obproxyServer.getId(), status.toString()));
    }

}
