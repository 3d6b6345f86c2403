// Stand-in for the proxy admin SDK: the admin operations on one proxy server.
package com.veldevel.ocp.odpsdk;

import com.veldevel.ocp.odpsdk.model.OdpBinInfo;
import com.veldevel.ocp.odpsdk.model.OdpObCluster;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.odpsdk.model.QueryLayeredParameterInput;
import com.veldevel.ocp.odpsdk.model.SecurityConfig;

import java.util.List;

/**
 * Admin operations on one proxy. An unknown parameter name is refused with Spring's
 * BadSqlGrammarException; a proxy that is down fails with OdpConnectFailedException.
 */
public interface OdpOperator {

    /**
     * Every parameter: the global ones (set value or default), then the entries of other levels.
     */
    List<OdpParameter> listParameters();

    /**
     * The global parameter of exactly this name (empty if unknown).
     */
    List<OdpParameter> listParametersLike(String name);

    /**
     * The entries whose {@link OdpParameter#getKey()} equals the key; for a global one the key is the name.
     */
    List<OdpParameter> listParametersByKey(String key);

    void setParameter(String name, String value);

    /**
     * Sets an entry at its level; a null value drops the entry (a global one returns to its default).
     */
    void setParameter(OdpParameter parameter);

    void deleteParameter(OdpParameter parameter);

    List<OdpParameter> getLayeredParameter(QueryLayeredParameterInput input);

    OdpBinInfo queryBinInfo();

    List<OdpObCluster> queryObClusters();

    void setSecurityConfig(SecurityConfig config);
}
