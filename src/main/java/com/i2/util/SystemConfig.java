/*
 * Holds an immutable snapshot of system.conf; loadSystemProperty swaps in a whole new instance, so
 * a reader holding the old one keeps a consistent view until it calls getInstance again.
 */
package com.i2.util;

import java.io.File;
import java.util.Properties;

/**
 * conf/system.conf: tuning switches (Java properties). A missing file or key means the built-in
 * default of the caller, so getConfigByKey gives "" for it.
 */
public class SystemConfig implements ConfigReader {
    private static final String FILE_NAME = "system.conf";
    private static volatile SystemConfig instance;

    private final Properties properties;

    private SystemConfig(Properties properties) {
        this.properties = properties;
    }

    /** (Re)loads conf/system.conf; called at start, after the install path is set. */
    public static synchronized void loadSystemProperty() {
        File file = new File(Utils.getConfPath() + FILE_NAME);
        instance = new SystemConfig(file.isFile() ? Utils.loadConf(file.getPath()) : new Properties());
    }

    public static SystemConfig getInstance() {
        // This check is not synchronised: two first callers may both load, and the later
        // assignment wins.
        if (instance == null) {
            loadSystemProperty();
        }
        return instance;
    }

    @Override
    public String getConfigByKey(String key) {
        String value = properties.getProperty(key);
        // A missing key and a key set only to blanks both give "".
        return value == null ? "" : value.trim();
    }
}
