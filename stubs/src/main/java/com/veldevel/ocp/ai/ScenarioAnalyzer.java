// Stand-in for the AI analyser: streams an analysis computed from the fields of the prompt payload.
package com.veldevel.ocp.ai;

import com.veldevel.ocp.common.json.JsonUtils;

import java.util.Map;

import org.springframework.http.codec.ServerSentEvent;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

/**
 * One "analysis" event per non-null field of the payload, then a "done" event.
 */
@Service
public class ScenarioAnalyzer {

    @SuppressWarnings("unchecked")
    public Flux<ServerSentEvent<String>> analyze(Object payload) {
        Map<String, Object> fields = JsonUtils.fromJson(JsonUtils.toJsonString(payload), Map.class);
        return Flux.fromIterable(fields.entrySet())
            .filter(field -> field.getValue() != null)
            .map(field -> ServerSentEvent.builder(field.getKey() + ": " + field.getValue()).event("analysis").build())
            .concatWith(Flux.just(ServerSentEvent.builder("done").event("done").build()));
    }
}
