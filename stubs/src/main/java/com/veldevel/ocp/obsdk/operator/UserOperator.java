// Stand-in for the OB SDK: the users of the tenant an accessor is connected to.
package com.veldevel.ocp.obsdk.operator;

import java.util.List;

public interface UserOperator {

    List<String> listUsernames();

    /**
     * Changes the password of a user of the tenant; an unknown user fails.
     */
    void changePassword(String username, String password);
}
