/*
 * Exercises a cluster's load-balance apps, built by the support helper lbApp, where each server
 * list forms one address group. Covers create, list, update and delete, including the
 * duplicate-name check. Also covers the client-side read with its If-Modified-Since handling, and
 * removing servers or a whole cluster from the apps. The request helper builds a GET request
 * carrying an If-Modified-Since header in epoch milliseconds and binds it to the response the
 * service writes its status to.
 */
package com.veldevel.ocp.obproxyops.internal.app;

import static com.veldevel.ocp.core.constant.obproxy.ObproxyServerStatus.RUNNING;
import static com.veldevel.ocp.core.constant.obproxy.ObproxyWorkMode.CONFIG_URL;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.obproxyops.ObproxyTestSupport;
import com.veldevel.ocp.obproxyops.app.model.LoadBalanceAppInfo;
import com.veldevel.ocp.obproxyops.app.model.ObproxyLoadBalanceApp;
import com.veldevel.ocp.obproxyops.app.param.CreateLoadBalanceAppParam;
import com.veldevel.ocp.obproxyops.app.param.UpdateLoadBalanceAppParam;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Client-side load-balancing apps of a cluster.
 */
class ObproxyLoadBalanceServiceImplTest extends ObproxyTestSupport {

    @Test
    void createReadUpdateAndDeleteApps() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity a = server(cluster, host(), RUNNING);
        ObproxyServerEntity b = server(cluster, host(), RUNNING);
        ObproxyLoadBalanceApp app = lbApp(cluster, List.of(a), List.of(b));
        // The app's server ids are gathered across all its groups, so both a and b appear.
        assertThat(loadBalanceService.listLoadBalanceApps(cluster.getId())).singleElement()
                .satisfies(read -> assertThat(read.getObproxyServerIds()).containsExactlyInAnyOrder(a.getId(), b.getId()));
        // A param carrying only a name already taken is enough to hit the duplicate-name error.
        CreateLoadBalanceAppParam sameName = new CreateLoadBalanceAppParam();
        sameName.setName(app.getName());
        assertThatThrownBy(() -> loadBalanceService.createLoadBalanceApp(cluster.getId(), sameName))
                .extracting("errorCode").isEqualTo(ErrorCodes.OBPROXY_LOAD_BALANCE_APP_NAME_ALREADY_EXISTS);

        // Index 1 is the group holding b. The edited info is sent back as the app's whole new
        // load-balance info, which leaves only a.
        app.getLoadBalanceInfo().getAddressGroupList().remove(1);
        UpdateLoadBalanceAppParam update = UpdateLoadBalanceAppParam.ofLoadBalanceInfo(app.getLoadBalanceInfo());
        update.setDescription("only a");
        loadBalanceService.updateLoadBalanceApp(app.getId(), update);
        // listAllLoadBalanceApps spans every cluster, so the result is filtered down to this app.
        assertThat(loadBalanceService.listAllLoadBalanceApps()).filteredOn(r -> r.getId().equals(app.getId()))
                .singleElement().satisfies(read -> {
                    assertThat(read.getDescription()).isEqualTo("only a");
                    assertThat(read.getObproxyServerIds()).containsExactly(a.getId());
                });

        loadBalanceService.deleteLoadBalanceApp(app.getId());
        assertThat(loadBalanceService.listLoadBalanceApps(cluster.getId())).isEmpty();
    }

    @Test
    void clientSideInfoAnswersNotModifiedWhenUnchangedSince() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyLoadBalanceApp app = lbApp(cluster, List.of(server(cluster, host(), RUNNING)));

        // A null request returns the body. Its description carries the app's load-balance info,
        // compared here as JSON.
        LoadBalanceAppInfo body = loadBalanceService.getClientSideLoadBalanceInfo(null, app.getName());
        assertThat(JsonUtils.toJsonString(body.getDescription()))
                .isEqualTo(JsonUtils.toJsonString(app.getLoadBalanceInfo()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // A time 60 seconds ahead is later than the app's last change, so the service sets 304 on
        // the response and returns null.
        assertThat(loadBalanceService.getClientSideLoadBalanceInfo(
                request(Instant.now().plusSeconds(60), response), app.getName())).isNull();
        assertThat(response.getStatus()).isEqualTo(304);
        // A time an hour back is earlier than the change, so the full body comes back, equal to
        // the first read.
        assertThat(loadBalanceService.getClientSideLoadBalanceInfo(
                request(Instant.now().minusSeconds(3600), new MockHttpServletResponse()), app.getName()))
                .isEqualTo(body);
        // A fresh unique name matches no app.
        assertThatThrownBy(() -> loadBalanceService.getClientSideLoadBalanceInfo(null, unique("missing")))
                .extracting("errorCode").isEqualTo(ErrorCodes.OBPROXY_LOAD_BALANCE_APP_NAME_NOT_FOUND);
    }

    @Test
    void removeServersOrTheClusterFromTheApps() {
        ObproxyClusterEntity cluster = cluster(CONFIG_URL);
        ObproxyServerEntity a = server(cluster, host(), RUNNING);
        ObproxyServerEntity b = server(cluster, host(), RUNNING);
        ObproxyLoadBalanceApp app = lbApp(cluster, List.of(a), List.of(a, b));
        // ofLoadBalanceInfo(null) changes only the description. The two groups stay in place, as
        // the group count after the removal shows: [a] and [a, b] become [b].
        UpdateLoadBalanceAppParam described = UpdateLoadBalanceAppParam.ofLoadBalanceInfo(null);
        described.setDescription("a and b");
        loadBalanceService.updateLoadBalanceApp(app.getId(), described);

        // a's addresses go, and so does the group left empty; the description stays
        loadBalanceService.deleteObproxyServerInfoByObproxyCluster(cluster.getId(), List.of(a.getId()));
        assertThat(loadBalanceService.listLoadBalanceApps(cluster.getId())).singleElement().satisfies(read -> {
            assertThat(read.getLoadBalanceInfo().getAddressGroupList()).hasSize(1);
            assertThat(read.getObproxyServerIds()).containsExactly(b.getId());
            assertThat(read.getDescription()).isEqualTo("a and b");
        });

        // Removing by cluster deletes the whole app, so absence is checked by id across all apps.
        loadBalanceService.deleteLoadBalanceAppByObproxyCluster(cluster.getId());
        assertThat(loadBalanceService.listAllLoadBalanceApps()).noneMatch(r -> r.getId().equals(app.getId()));
    }

    private static ServletWebRequest request(Instant ifModifiedSince, MockHttpServletResponse response) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.addHeader("If-Modified-Since", ifModifiedSince.toEpochMilli());
        return new ServletWebRequest(request, response);
    }
}
