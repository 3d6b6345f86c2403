/*
 * Holds a user's id and username; Lombok supplies the accessors and both an empty and an
 * all-fields constructor.
 */
package com.veldevel.ocp.service.iam.user.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user of the server.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class User {

    private Long id;
    private String username;
}
