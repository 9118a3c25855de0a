/*
 * Holds one storage's connection settings as a serialisable bean that fastjson reads and writes.
 * Scanners pass it to StorageOperatorPool to borrow an operator and compare storageType with
 * STORAGE_TYPE_LOCAL to choose local or bucket path handling. Only the secret has derived
 * behaviour; every other field is returned exactly as set.
 */
package com.i2.dtov2.mode.rule;

import com.alibaba.fastjson.annotation.JSONField;
import com.i2.dto.security.AESTools;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Connection settings of one storage. secretkey is held in its AES256 at-rest form;
 * getDecryptedSecretkey gives the plain secret and is never serialised. partsize is MiB as text,
 * sslVerify "true"/"false". The uuid travels as "sto_uuid" (stoUuid is also read).
 */
public class StorageConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ScanThread treats a null StorageConfig, or one whose type equals STORAGE_TYPE_LOCAL, as the
     * local file system.
     */
    private String storageType;
    private String accesskey;
    private String secretkey;
    private String endpoint;
    /**
     * Kept as text; ScanThread's fallback listing storage sets "50".
     */
    private String partsize;
    /**
     * Written as "sto_uuid"; accepted on input as either "sto_uuid" or "stoUuid".
     */
    @JSONField(name = "sto_uuid", alternateNames = {"stoUuid"})
    private String stoUuid;
    private String singer;
    private String region;
    private String style;
    private String sslVerify;
    private String remotePath;

    public StorageConfig() {
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getAccesskey() {
        return accesskey;
    }

    public void setAccesskey(String accesskey) {
        this.accesskey = accesskey;
    }

    public String getSecretkey() {
        return secretkey;
    }

    public void setSecretkey(String secretkey) {
        this.secretkey = secretkey;
    }

    /**
     * The plain secret, decrypted from the at-rest form; "" when there is none or it cannot be
     * decrypted with the local key.
     */
    @JSONField(serialize = false, deserialize = false)
    public String getDecryptedSecretkey() {
        // This decrypts on every call and caches nothing. The bytes are read as UTF-8, and a null
        // secretkey goes to AESTools unchanged. The annotation keeps fastjson from reading or
        // writing this value.
        return new String(AESTools.decryptAES256(secretkey), StandardCharsets.UTF_8);
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getPartsize() {
        return partsize;
    }

    public void setPartsize(String partsize) {
        this.partsize = partsize;
    }

    @JSONField(name = "sto_uuid", alternateNames = {"stoUuid"})
    public String getStoUuid() {
        return stoUuid;
    }

    @JSONField(name = "sto_uuid", alternateNames = {"stoUuid"})
    public void setStoUuid(String stoUuid) {
        this.stoUuid = stoUuid;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getSslVerify() {
        return sslVerify;
    }

    public void setSslVerify(String sslVerify) {
        this.sslVerify = sslVerify;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }
}
