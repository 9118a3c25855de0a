/*
 * Unchecked exception that only carries the message it is given.
 */
package com.i2.dtov2.common.exception;

public class RuleNotExistsException extends RuntimeException {
    public RuleNotExistsException(String message) {
        super(message);
    }
}
