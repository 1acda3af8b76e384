/*
 * An account; UserService stores a BCrypt hash in password and sets role to USER on registration.
 */
package com.oblenix.campustrade.entity;

import lombok.Data;

@Data
public class User {
    private Long id;
    private String studentId;
    private String password;
    private String name;
    private String phone;
    private String email;
    private String role;
}
