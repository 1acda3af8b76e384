/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package.
 */
package com.oblenix.campustrade;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CampustradeApplication {
    public static void main(String[] args) {
        SpringApplication.run(CampustradeApplication.class, args);
    }
}
