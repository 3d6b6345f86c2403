// Stand-in for sign-in and the user directory.
package com.veldevel.ocp.service.iam.user;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.service.iam.user.model.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Users are the rows of iam_user, and the signed-in user is always the admin.
 */
@Service
public class UserService {

    private static final String SIGNED_IN_USERNAME = "admin";

    @Autowired
    private UserRepository userRepository;

    /**
     * Throws NotFoundException for an unknown id.
     */
    public User findUser(Long userId) {
        UserEntity user = userRepository.findById(userId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "user", userId));
        return new User(user.getId(), user.getUsername());
    }

    /**
     * The signed-in user: the admin. Read in a transaction of its own, as a sign-in session is, so the
     * lookup does not flush the caller's pending changes.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW, readOnly = true)
    public User currentUser() {
        UserEntity user = userRepository.findByUsername(SIGNED_IN_USERNAME)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "user", SIGNED_IN_USERNAME));
        return new User(user.getId(), user.getUsername());
    }
}
