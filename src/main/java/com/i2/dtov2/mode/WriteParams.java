/*
 * Carries the per-write options as a mutable bean. It is built either with every option given or
 * with defaults: no ACL, encrypt mode and type 0, null pass and etag, and a fresh checkpoint file.
 */
package com.i2.dtov2.mode;

import com.i2.util.Utils;

import java.io.File;
import java.util.UUID;

/**
 * Options of one write: multipart checkpoint file, ACL, client-side encryption (mode 0 none,
 * 1 encrypt, 2 decrypt; type 4 AES, 5 SM4) and the source etag. A default instance gets a checkpoint
 * file of its own under the checkpoint directory, so multipart writes made without one (e.g. a
 * revert) neither fail nor share an upload id with another write.
 */
public class WriteParams {
    private String checkpointPath;
    private String aclString;
    private int encryptMode;
    private int encryptType;
    private String encryptPass;
    private String etag;

    public WriteParams() {
        // The file name is a random UUID, so two default instances get different files, e.g.
        // getCheckpointPath() + "default" + separator + "<uuid>.txt". The directory prefix is used
        // exactly as Utils returns it.
        this.checkpointPath = Utils.getCheckpointPath() + "default" + File.separator + UUID.randomUUID() + ".txt";
    }

    /**
     * No defaults apply here: a null checkpointPath stays null, unlike in the no-arg constructor.
     */
    public WriteParams(String checkpointPath, String aclString, int encryptMode, int encryptType,
                       String encryptPass, String etag) {
        this.checkpointPath = checkpointPath;
        this.aclString = aclString;
        this.encryptMode = encryptMode;
        this.encryptType = encryptType;
        this.encryptPass = encryptPass;
        this.etag = etag;
    }

    public String getCheckpointPath() {
        return checkpointPath;
    }

    public void setCheckpointPath(String checkpointPath) {
        this.checkpointPath = checkpointPath;
    }

    public String getAclString() {
        return aclString;
    }

    public void setAclString(String aclString) {
        this.aclString = aclString;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public int getEncryptType() {
        return encryptType;
    }

    public void setEncryptType(int encryptType) {
        this.encryptType = encryptType;
    }

    public String getEncryptPass() {
        return encryptPass;
    }

    public void setEncryptPass(String encryptPass) {
        this.encryptPass = encryptPass;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
