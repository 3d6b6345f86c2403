// Stand-in for the OB SDK: a session on one tenant of an OB cluster.
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.UserOperator;

public interface ObAccessor {

    UserOperator user();
}
