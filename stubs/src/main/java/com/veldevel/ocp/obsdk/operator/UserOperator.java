// Stand-in for the OB SDK.
package com.veldevel.ocp.obsdk.operator;

import java.util.List;

/**
 * The users of the tenant an accessor is connected to.
 */
public interface UserOperator {

    List<String> listUsernames();
}
