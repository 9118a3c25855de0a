/*
 * Gives the current year as text, taken from the system clock in the default time zone.
 */
package com.i2.util;

import java.time.Year;

public final class TimeUtil {
    private TimeUtil() {
    }

    /** The current year, e.g. "2025" (the suffix of yearly tables and databases). */
    public static String getSysYear() {
        return String.valueOf(Year.now().getValue());
    }
}
