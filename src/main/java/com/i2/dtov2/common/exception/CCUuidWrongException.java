/*
 * Unchecked exception with a fixed message, thrown without arguments.
 */
package com.i2.dtov2.common.exception;

/** The cc_uuid of a request is not the control centre this host is registered with. */
public class CCUuidWrongException extends RuntimeException {
    public CCUuidWrongException() {
        super("cc_uuid is wrong");
    }
}
