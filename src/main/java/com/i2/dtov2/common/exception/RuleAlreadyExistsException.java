/*
 * Unchecked exception that only carries the message it is given.
 */
package com.i2.dtov2.common.exception;

public class RuleAlreadyExistsException extends RuntimeException {
    public RuleAlreadyExistsException(String message) {
        super(message);
    }
}
