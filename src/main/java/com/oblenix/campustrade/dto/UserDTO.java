/*
 * Registration and profile-update input; the password arrives as plain text.
 */
package com.oblenix.campustrade.dto;

import lombok.Data;

@Data
public class UserDTO {
    private String studentId;
    private String password;
    private String name;
    private String phone;
    private String email;
}
