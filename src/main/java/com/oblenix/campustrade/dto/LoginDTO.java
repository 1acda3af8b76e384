/*
 * Carries the student ID and plain-text password sent to log in.
 */
package com.oblenix.campustrade.dto;

import lombok.Data;

@Data
public class LoginDTO {
    private String studentId;
    private String password;
}
