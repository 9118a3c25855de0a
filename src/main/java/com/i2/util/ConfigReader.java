package com.i2.util;

/**
 * A key/value configuration file under conf/.
 */
public interface ConfigReader {
    /** The value of the key, or "" when the key is absent. */
    String getConfigByKey(String key);
}
