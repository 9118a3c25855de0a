/*
 * Reads the registration file two ways: an instance holding a Properties snapshot, and a separate
 * static map built on first use. Both come from load(), which gives empty Properties when the file
 * is absent, so lookups return "" rather than failing. After the file is rewritten, reinit() and
 * resetMap() must both be called before either view shows the change, as MainTest does. The path
 * comes from Utils.getConfPath() at load time.
 */
package com.i2.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * conf/dtoreg.conf, the registration of this synchost (written by synchost_add). Loaded lazily, after
 * the install path is set. Secrets in it stay in their AES at-rest form.
 * <p>
 * getConfigByKey reads the instance, which reinit() reloads; getConfigMap() is a separate cached,
 * mutable map that callers change and save with Utils.saveConf; resetMap() drops it.
 */
public class SyncConfig implements ConfigReader {
    private static final String FILE_NAME = "dtoreg.conf";
    /**
     * Volatile lets double-checked locking in getInstance publish the instance fully built; the
     * constructor loads the file at once.
     */
    private static volatile SyncConfig instance;
    private static Map<String, String> configMap;

    private volatile Properties properties;

    private SyncConfig() {
        reinit();
    }

    public static SyncConfig getInstance() {
        if (instance == null) {
            synchronized (SyncConfig.class) {
                if (instance == null) {
                    instance = new SyncConfig();
                }
            }
        }
        return instance;
    }

    /** Reloads the file. */
    public void reinit() {
        properties = load();
    }

    @Override
    public String getConfigByKey(String key) {
        String value = properties.getProperty(key);
        return value == null ? "" : value.trim();
    }

    /** The live map of the file's keys; changes stay in memory until saved. */
    public static synchronized Map<String, String> getConfigMap() {
        if (configMap == null) {
            Map<String, String> map = new HashMap<>();
            // Values are trimmed as getConfigByKey trims them, so both views agree on surrounding
            // blanks.
            load().forEach((k, v) -> map.put(k.toString(), v.toString().trim()));
            configMap = map;
        }
        return configMap;
    }

    public static synchronized void resetMap() {
        configMap = null;
    }

    private static Properties load() {
        File file = new File(Utils.getConfPath() + FILE_NAME);
        // The conf path is whatever Utils holds at this moment, so a load before the install path
        // is set reads another folder.
        return file.isFile() ? Utils.loadConf(file.getPath()) : new Properties();
    }
}
