package com.veldevel.ocp.core.security;

import com.veldevel.ocp.service.iam.user.UserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Who is signed in.
 */
@Component
public class AuthenticationFacade {

    @Autowired
    private UserService userService;

    public Long currentUserId() {
        return userService.currentUser().getId();
    }
}
