/*
 * Unchecked exception whose sole state is the message given to RuntimeException.
 */
package com.oblenix.campustrade.exception;

public class UnauthorizedException extends RuntimeException {
    public UnauthorizedException(String message) {
        super(message);
    }
}
