package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Records status transitions with a diagnosis of the exception behind them, and explains an
 * object's current status from the transition that led to it.
 */
public abstract class AbstractStatusAnalyzeService {

    private final StatusTransitionService statusTransitionService;

    private final I18nService i18nService;

    protected AbstractStatusAnalyzeService(StatusTransitionService statusTransitionService, I18nService i18nService) {
        this.statusTransitionService = statusTransitionService;
        this.i18nService = i18nService;
    }

    protected abstract List<ExceptionDiagnoser> getDiagnoserList();

    /**
     * The analysis of the latest transition of the object, when it led to the current status and
     * its exception was diagnosed.
     */
    protected Optional<StatusAnalysis> analyzeObjectStatus(OpsObjectType type, Long objectId, String currentStatus) {
        return statusTransitionService.findLatest(type, objectId)
                .filter(t -> Objects.equals(t.getToStatus(), currentStatus) && t.getDiagnosisType() != null)
                .map(t -> StatusAnalysis.builder()
                        .reason(i18nService.getLocalizedMessage(t.getReasonKey(),
                                JsonUtils.fromJson(t.getReasonArgs(), Object[].class), LocaleContextHolder.getLocale()))
                        .action(i18nService.i18n(t.getActionKey()))
                        .diagnosisType(t.getDiagnosisType())
                        .diagnosisContent(JsonUtils.fromJson(t.getDiagnosisContent(), Object.class))
                        .build());
    }

    /**
     * Builds and saves one status transition.
     */
    protected static class StatusTransitionRecorder {

        private final AbstractStatusAnalyzeService service;

        private final StatusTransitionEntity transition = new StatusTransitionEntity();

        private Exception exception;

        public StatusTransitionRecorder(AbstractStatusAnalyzeService service) {
            this.service = service;
        }

        public StatusTransitionRecorder object(OpsObjectType type, Long objectId) {
            transition.setObjectType(type);
            transition.setObjectId(objectId);
            return this;
        }

        public StatusTransitionRecorder status(String fromStatus, String toStatus) {
            transition.setFromStatus(fromStatus);
            transition.setToStatus(toStatus);
            return this;
        }

        public StatusTransitionRecorder exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public StatusTransitionRecorder observation(Observation observation) {
            transition.setObservation(observation.getContent());
            return this;
        }

        /**
         * Saves the transition with the diagnosis of the first diagnoser that recognises the
         * exception.
         */
        public void save() {
            if (exception != null) {
                transition.setExceptionMessage(exception.getMessage());
                service.getDiagnoserList().stream()
                        .map(d -> d.diagnose(exception))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .findFirst()
                        .ifPresent(diagnosis -> {
                            ExceptionDiagnosis.ExceptionDiagnosisMessage message = diagnosis.getDiagnosisMessage();
                            transition.setDiagnosisType(diagnosis.getType());
                            transition.setDiagnosisContent(JsonUtils.toJsonString(diagnosis));
                            transition.setReasonKey(message.getReasonKey());
                            transition.setActionKey(message.getActionKey());
                            transition.setReasonArgs(JsonUtils.toJsonString(message.getReasonArgs()));
                        });
            }
            service.statusTransitionService.save(transition);
        }
    }
}
