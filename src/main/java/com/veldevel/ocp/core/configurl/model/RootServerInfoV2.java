package com.veldevel.ocp.core.configurl.model;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.ob.RootServer;

/**
 * Rootserver JSON as the OB cluster record stores it: an array of servers,
 * {@code [{"svr_ip": "10.0.0.1", "sql_port": 2881}, ...]}.
 */
public class RootServerInfoV2 extends RootServerInfo {

    public static RootServerInfoV2 fromRootserverJson(String json) {
        RootServerInfoV2 info = new RootServerInfoV2();
        // Null or invalid JSON gives a null rsList, not an empty one; JsonUtils logs the invalid
        // text case.
        info.setRsList(JsonUtils.fromJsonList(json, RootServer.class));
        return info;
    }
}
