/*
 * Both getters re-read es.conf on every call, so nothing is cached and edits take effect without a
 * restart.
 */
package com.i2.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * conf/es.conf: how to reach the search service (Java properties). The plain keys configure the
 * backup-record search; the history (time point) search uses the same keys, each overridden by a
 * "history."-prefixed key when one is given (handed on with the prefix removed).
 */
public final class EsConfig {
    private static final String FILE_NAME = "es.conf";
    private static final String HISTORY_PREFIX = "history.";

    private EsConfig() {
    }

    /** The backup-record search settings, or null when es.conf is missing or empty. */
    public static Map<String, String> getEsMap() {
        return read(false);
    }

    /** The history search settings, or null when es.conf is missing or empty. */
    public static Map<String, String> getEsHistorymap() {
        return read(true);
    }

    private static Map<String, String> read(boolean history) {
        File file = new File(Utils.getConfPath() + FILE_NAME);
        if (!file.isFile()) {
            return null;
        }
        Properties properties = Utils.loadConf(file.getPath());
        Map<String, String> map = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            // Plain keys go in first so that, for the history map, the loop below can overwrite
            // them.
            if (!key.startsWith(HISTORY_PREFIX)) {
                map.put(key, properties.getProperty(key).trim());
            }
        }
        if (history) {
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith(HISTORY_PREFIX)) {
                    // Example: "host=a" and "history.host=b" give host a to the backup search and
                    // host b to the history search. A key given only as "history.port" appears in
                    // the history map alone.
                    map.put(key.substring(HISTORY_PREFIX.length()), properties.getProperty(key).trim());
                }
            }
        }
        // An empty map becomes null, so a file with only history keys gives null from getEsMap()
        // but a map from getEsHistorymap().
        return map.isEmpty() ? null : map;
    }
}
