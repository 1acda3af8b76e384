/*
 * Unchecked exception holding only a message, passed to RuntimeException's constructor.
 */
package com.oblenix.campustrade.exception;

public class ResourceNotFoundException extends RuntimeException {
    public ResourceNotFoundException(String message) {
        super(message);
    }
}
