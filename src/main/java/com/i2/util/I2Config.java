/*
 * Gives one shared, eagerly created handle whose GetCcUuid reads cc_uuid from the SyncConfig
 * instance on every call, so it follows reinit() without caching anything itself.
 */
package com.i2.util;

/**
 * The registration values read the legacy way: the control centre this host is registered with.
 */
public class I2Config {
    private static final I2Config INSTANCE = new I2Config();

    private I2Config() {
    }

    public static I2Config GetInstance() {
        return INSTANCE;
    }

    /** cc_uuid from conf/dtoreg.conf, or "" when not registered. */
    public String GetCcUuid() {
        return SyncConfig.getInstance().getConfigByKey("cc_uuid");
    }
}
