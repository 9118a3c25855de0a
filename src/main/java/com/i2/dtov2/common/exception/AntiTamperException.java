/*
 * Unchecked exception that only carries the message it is given.
 */
package com.i2.dtov2.common.exception;

public class AntiTamperException extends RuntimeException {
    public AntiTamperException(String message) {
        super(message);
    }
}
