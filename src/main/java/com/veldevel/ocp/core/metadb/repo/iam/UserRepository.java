package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Users of the server.
 */
public interface UserRepository extends JpaRepository<UserEntity, Long> {

    /**
     * Exact match on username; an empty Optional when no user has it.
     */
    Optional<UserEntity> findByUsername(String username);
}
