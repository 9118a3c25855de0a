/*
 * Unchecked exception with a message and an int code that handlers read through getType to tell
 * cases apart.
 */
package com.i2.dtov2.common.exception;

/** A rule is in a state that forbids the request; type 0 means it is already running (elsewhere). */
public class RuleStatusException extends RuntimeException {
    private final int type;

    public RuleStatusException(String message, int type) {
        super(message);
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
