/*
 * Unchecked exception that only carries the message it is given.
 */
package com.i2.dtov2.common.exception;

public class MissingParameterException extends RuntimeException {
    public MissingParameterException(String message) {
        super(message);
    }
}
