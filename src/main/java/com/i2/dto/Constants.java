/*
 * Holds the v1 error code; the private constructor keeps the class from being instantiated.
 */
package com.i2.dto;

/**
 * Shared v1 constants.
 */
public final class Constants {
    /**
     * Error code for any failure without a code of its own. Positive, like the other codes; v1
     * sends it negated through buildRetMsg, so it reaches the wire as a positive number.
     */
    public static final int ERROR_UNKNOWN = 9999;

    private Constants() {
    }
}
