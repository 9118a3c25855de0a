/*
 * Unchecked exception with a fixed message, so callers throw it without arguments.
 */
package com.i2.dtov2.common.exception;

/** The synchost_uuid of a request is not this host's. */
public class MachineUuidWrongException extends RuntimeException {
    public MachineUuidWrongException() {
        super("synchost_uuid is wrong");
    }
}
