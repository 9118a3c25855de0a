/*
 * Adapts the v2 storage description for v1 callers. The constructors fill the inherited fields
 * through the v2 setters, and v1 turns any v2 instance into this subclass. getConfigMap and the
 * map constructor translate to and from flat string keys, so a map round-trips. The JSONField
 * flags keep the map view and the camel-case alias setters out of fastjson binding.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.HashMap;
import java.util.Map;

/**
 * The v1 name of a storage description. It is the v2 StorageConfig with the v1 constructors, the
 * camel-case key setters and a view as a dtoreg.conf-style map (destType, accesskey, secretkey,
 * endpoint, partsize, singer, region, style, sto_uuid, sslVerify, remotePath), so a rule or
 * operator
 * of either generation can take it. For FTP, user, password and address sit in accesskey, secretkey
 * and endpoint.
 */
public class StorageConfig extends com.i2.dtov2.mode.rule.StorageConfig {
    private static final long serialVersionUID = 1L;

    public StorageConfig() {
    }

    public StorageConfig(String type, String accesskey, String secretkey, String endpoint) {
        setStorageType(type);
        setAccesskey(accesskey);
        setSecretkey(secretkey);
        setEndpoint(endpoint);
    }

    public StorageConfig(String type, String accesskey, String secretkey, String endpoint, String partsize,
                         String singer, String region, String style) {
        this(type, accesskey, secretkey, endpoint);
        setPartsize(partsize);
        setSinger(singer);
        setRegion(region);
        setStyle(style);
    }

    /**
     * remotePath comes sixth, between partsize and singer, so this overload's argument order
     * differs from the eight-argument one it delegates to.
     */
    public StorageConfig(String type, String user, String password, String address, String partsize,
                         String remotePath, String singer, String region, String style) {
        this(type, user, password, address, partsize, singer, region, style);
        setRemotePath(remotePath);
    }

    /**
     * A v1 copy of a v2 storage description.
     */
    public StorageConfig(com.i2.dtov2.mode.rule.StorageConfig config) {
        // Goes through the nine-argument constructor, then copies stoUuid and sslVerify, which no
        // constructor takes.
        this(config.getStorageType(), config.getAccesskey(), config.getSecretkey(), config.getEndpoint(),
                config.getPartsize(), config.getRemotePath(), config.getSinger(), config.getRegion(), config.getStyle());
        setStoUuid(config.getStoUuid());
        setSslVerify(config.getSslVerify());
    }

    /**
     * The storage as the v1 type: a v1 one (or null) itself, a v2 one as a v1 copy.
     */
    public static StorageConfig v1(com.i2.dtov2.mode.rule.StorageConfig config) {
        // Returns the same object when it is already v1, so callers keep the reference; only a
        // plain v2 instance is copied, and later changes to that copy do not reach the original.
        return config == null || config instanceof StorageConfig ? (StorageConfig) config : new StorageConfig(config);
    }

    /**
     * From a dtoreg.conf-style map, the same keys getConfigMap gives.
     */
    public StorageConfig(Map<String, String> map) {
        // A missing key gives null for that field, matching getConfigMap, which leaves unset
        // values out, so a map from getConfigMap rebuilds the same settings.
        this(map.get("destType"), map.get("accesskey"), map.get("secretkey"), map.get("endpoint"),
                map.get("partsize"), map.get("singer"), map.get("region"), map.get("style"));
        setStoUuid(map.get("sto_uuid"));
        setSslVerify(map.get("sslVerify"));
        setRemotePath(map.get("remotePath"));
    }

    /**
     * The settings under dtoreg.conf key names; unset values are left out.
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<String, String> getConfigMap() {
        // A new HashMap is built on each call, so edits to it do not change the storage.
        Map<String, String> map = new HashMap<>();
        putIfSet(map, "destType", getStorageType());
        putIfSet(map, "accesskey", getAccesskey());
        putIfSet(map, "secretkey", getSecretkey());
        putIfSet(map, "endpoint", getEndpoint());
        putIfSet(map, "partsize", getPartsize());
        putIfSet(map, "singer", getSinger());
        putIfSet(map, "region", getRegion());
        putIfSet(map, "style", getStyle());
        putIfSet(map, "sto_uuid", getStoUuid());
        putIfSet(map, "sslVerify", getSslVerify());
        putIfSet(map, "remotePath", getRemotePath());
        return map;
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    /**
     * An alias for a camel-case key spelling that forwards to the inherited setter; JSONField
     * keeps it out of fastjson binding.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setAccessKey(String accessKey) {
        setAccesskey(accessKey);
    }

    @JSONField(serialize = false, deserialize = false)
    public void setSecretKey(String secretKey) {
        setSecretkey(secretKey);
    }

    /**
     * Names the storage without its secret, for logs.
     */
    @Override
    public String toString() {
        // secretkey is left out, while accesskey and endpoint still appear.
        return "StorageConfig{type=" + getStorageType() + ", endpoint=" + getEndpoint() + ", accesskey="
                + getAccesskey() + ", sto_uuid=" + getStoUuid() + "}";
    }
}
