/*
 * Unchecked exception that just passes its message to RuntimeException.
 */
package com.oblenix.campustrade.exception;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }
}
