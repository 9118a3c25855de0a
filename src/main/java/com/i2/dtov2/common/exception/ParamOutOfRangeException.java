/*
 * Unchecked exception that only carries the message it is given.
 */
package com.i2.dtov2.common.exception;

public class ParamOutOfRangeException extends RuntimeException {
    public ParamOutOfRangeException(String message) {
        super(message);
    }
}
