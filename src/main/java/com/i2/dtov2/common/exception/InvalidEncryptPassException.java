/*
 * Unchecked exception that only carries the message it is given.
 */
package com.i2.dtov2.common.exception;

public class InvalidEncryptPassException extends RuntimeException {
    public InvalidEncryptPassException(String message) {
        super(message);
    }
}
