/*
 * Parses the bandwidth string once into paired lists of daily windows and their limits, plus one
 * fallback limit. Lookups scan those lists in the order the entries were written. All validation
 * happens in the constructor, so a lookup never throws. getBandwidth() only samples the wall clock
 * and hands the time to the LocalTime overload, which is the method that lets a caller supply the
 * time.
 */
package com.i2.dtov2.mode;

import org.apache.commons.lang3.StringUtils;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A rule's bandwidth setting (the rule's "bw" string), read again every second by the running task
 * so that a limit can follow the time of day. The string holds entries separated by ';' or ',':
 * "HH:mm-HH:mm=N" limits a daily window (an end before the start wraps past midnight; the end minute
 * is excluded) and a bare "N" is the limit outside every window. The first window that holds the
 * current time wins. N is in KiB per second, handed to the limiter unchanged; N of 0 or less, a blank
 * string or no match means unlimited (-1). Malformed entries throw IllegalArgumentException at
 * construction.
 */
public class Bandwidth {
    private static final long UNLIMITED = -1L;

    /**
     * windows.get(i) is {start, end} and windowLimits.get(i) is its limit. Both lists grow
     * together in the constructor. An entry whose limit fails to parse throws before the object
     * exists, so the indexes stay paired.
     */
    private final List<LocalTime[]> windows = new ArrayList<>();
    private final List<Long> windowLimits = new ArrayList<>();
    /**
     * Every bare entry overwrites this, so with "100;200" the later 200 wins.
     */
    private long defaultLimit = UNLIMITED;

    public Bandwidth(String bw) {
        if (StringUtils.isBlank(bw)) {
            return;
        }
        for (String entry : bw.split("[;,]")) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int eq = entry.indexOf('=');
            if (eq < 0) {
                defaultLimit = parseLimit(entry);
                continue;
            }
            // split("-") drops a trailing empty piece, so "10:00-" yields one part and is rejected
            // here, as is "1-2-3".
            String[] range = entry.substring(0, eq).trim().split("-");
            if (range.length != 2) {
                throw new IllegalArgumentException("bad bandwidth window: " + entry);
            }
            try {
                windows.add(new LocalTime[]{LocalTime.parse(pad(range[0])), LocalTime.parse(pad(range[1]))});
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad bandwidth window: " + entry, e);
            }
            windowLimits.add(parseLimit(entry.substring(eq + 1)));
        }
    }

    /**
     * The limit in force now.
     */
    public long getBandwidth() {
        return getBandwidth(LocalTime.now());
    }

    /**
     * Worked case "22:00-06:00=512": the start is after the end, so the wrap test applies. At
     * 23:30 the time is not before 22:00, which gives 512. At 06:00 both tests fail and the
     * default is used. Equal start and end take the wrap branch, which is true at every time of
     * day.
     */
    long getBandwidth(LocalTime now) {
        for (int i = 0; i < windows.size(); i++) {
            LocalTime start = windows.get(i)[0];
            LocalTime end = windows.get(i)[1];
            boolean inside = start.isBefore(end)
                    ? !now.isBefore(start) && now.isBefore(end)
                    : !now.isBefore(start) || now.isBefore(end);
            if (inside) {
                return windowLimits.get(i);
            }
        }
        return defaultLimit;
    }

    /**
     * LocalTime.parse needs two-digit hours, so "9:30" becomes "09:30". Other shapes pass through
     * unchanged and fail in parse if they are malformed.
     */
    private static String pad(String time) {
        time = time.trim();
        return time.indexOf(':') == 1 ? "0" + time : time;
    }

    private static long parseLimit(String value) {
        try {
            long limit = Long.parseLong(value.trim());
            return limit <= 0 ? UNLIMITED : limit;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad bandwidth value: " + value, e);
        }
    }
}
