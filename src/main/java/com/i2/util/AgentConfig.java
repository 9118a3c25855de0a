/*
 * Reads conf/agent.conf once, on the first getInstance(), and answers every later lookup from
 * memory, so edits to the file need a restart.
 */
package com.i2.util;

import java.io.File;
import java.util.Properties;

/**
 * conf/agent.conf: the identity of an agent (agent_uuid, cc_uuid), checked by validate_uuid when a
 * request names an agent_uuid.
 */
public class AgentConfig implements ConfigReader {
    /**
     * Volatile for double-checked locking, so only one instance is built even when threads race at
     * start-up.
     */
    private static volatile AgentConfig instance;

    private final Properties properties;

    private AgentConfig() {
        File file = new File(Utils.getConfPath() + "agent.conf");
        // A missing file gives empty properties, so every key then reads as "".
        properties = file.isFile() ? Utils.loadConf(file.getPath()) : new Properties();
    }

    public static ConfigReader getInstance() {
        if (instance == null) {
            synchronized (AgentConfig.class) {
                if (instance == null) {
                    instance = new AgentConfig();
                }
            }
        }
        return instance;
    }

    @Override
    public String getConfigByKey(String key) {
        String value = properties.getProperty(key);
        // Values are trimmed, so stray spaces in the file do not end up in a uuid.
        return value == null ? "" : value.trim();
    }
}
