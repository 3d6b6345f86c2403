// Stand-in for the OB SDK.
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.UserOperator;

/**
 * A session on one tenant of an OB cluster.
 */
public interface ObAccessor {

    UserOperator user();
}
