/*
 * Builds a single log line from a throwable: the caller's class name in brackets, the exception
 * and up to four causes with their messages, then the first stack frame of the outermost exception
 * that lies in a com.i2 class.
 */
package com.i2.util;

/**
 * One-line error text for the logs: the class that logs, the exception and its causes, and where in
 * this project it was raised. Stack frames of libraries are left out.
 */
public final class I2ExceptionUtils {
    private static final String OWN_PACKAGE = "com.i2.";

    private I2ExceptionUtils() {
    }

    public static String filterExceptionMsg(Throwable e, String className) {
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(className).append("] ");
        if (e == null) {
            return builder.append("unknown error").toString();
        }
        Throwable current = e;
        // Stopping after five links ends the loop even when causes form a cycle longer than one
        // step.
        for (int depth = 0; current != null && depth < 5; depth++) {
            if (depth > 0) {
                builder.append("; caused by ");
            }
            builder.append(current.getClass().getName());
            if (current.getMessage() != null) {
                builder.append(": ").append(current.getMessage());
            }
            current = current.getCause() == current ? null : current.getCause();
        }
        // Only the outermost exception's frames are searched; when none is in com.i2, no location
        // is appended.
        for (StackTraceElement element : e.getStackTrace()) {
            if (element.getClassName().startsWith(OWN_PACKAGE)) {
                builder.append(" at ").append(element);
                break;
            }
        }
        return builder.toString();
    }
}
