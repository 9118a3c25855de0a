/*
 * Holds one recovery rule as read from and written to JSON by fastjson, on top of the shared
 * BaseRule fields. Only the fields matching the rule's recoveryType are meaningful; the others
 * keep their Java defaults (0 or null). The three isXxx tests are the single place where
 * recoveryType is turned into a kind.
 */
package com.i2.dtov2.mode.rule;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;
import java.util.Map;

/**
 * A download (recovery) rule. recoveryType picks the kind: 1 recovers from history (real holds the
 * real paths, one per source), 2 restores archived objects (restore_type, valid_days), 3 recovers to
 * a volume (volume_uuid, volume_name, mount_point, user, password in AES form). fsMap maps each
 * destination path to the ZFS mount point holding it.
 */
public class DownloadRule extends BaseRule {
    private List<String> real;
    /**
     * The annotation sits on both the field and its accessors: fastjson writes "restore_type" and,
     * when reading, accepts either "restore_type" or "restoreType". The other annotated fields
     * below work the same way.
     */
    @JSONField(name = "restore_type", alternateNames = {"restoreType"})
    private int restoreType;
    @JSONField(name = "valid_days", alternateNames = {"validDays"})
    private int validDays;
    @JSONField(name = "volume_uuid", alternateNames = {"volumeUuid"})
    private String volumeUuid;
    @JSONField(name = "volume_name", alternateNames = {"volumeName"})
    private String volumeName;
    @JSONField(name = "mount_point", alternateNames = {"mountPoint"})
    private String mountPoint;
    /**
     * user, password, real and fsMap carry no annotation, so they travel under their Java names;
     * password is stored exactly as given.
     */
    private String user;
    private String password;
    private Map<String, String> fsMap;

    /**
     * These are derived from the inherited recoveryType and marked serialize = false, so they
     * never show up as extra keys in stored JSON. A recoveryType outside 1 to 3 makes all three
     * false.
     */
    @JSONField(serialize = false)
    public boolean isRecoveryHistoryRule() {
        return recoveryType == 1;
    }

    @JSONField(serialize = false)
    public boolean isRestoreRule() {
        return recoveryType == 2;
    }

    @JSONField(serialize = false)
    public boolean isVolumeRule() {
        return recoveryType == 3;
    }

    public List<String> getReal() {
        return real;
    }

    public void setReal(List<String> real) {
        this.real = real;
    }

    @JSONField(name = "restore_type", alternateNames = {"restoreType"})
    public int getRestoreType() {
        return restoreType;
    }

    @JSONField(name = "restore_type", alternateNames = {"restoreType"})
    public void setRestoreType(int restoreType) {
        this.restoreType = restoreType;
    }

    @JSONField(name = "valid_days", alternateNames = {"validDays"})
    public int getValidDays() {
        return validDays;
    }

    @JSONField(name = "valid_days", alternateNames = {"validDays"})
    public void setValidDays(int validDays) {
        this.validDays = validDays;
    }

    @JSONField(name = "volume_uuid", alternateNames = {"volumeUuid"})
    public String getVolumeUuid() {
        return volumeUuid;
    }

    @JSONField(name = "volume_uuid", alternateNames = {"volumeUuid"})
    public void setVolumeUuid(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }

    @JSONField(name = "volume_name", alternateNames = {"volumeName"})
    public String getVolumeName() {
        return volumeName;
    }

    @JSONField(name = "volume_name", alternateNames = {"volumeName"})
    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    @JSONField(name = "mount_point", alternateNames = {"mountPoint"})
    public String getMountPoint() {
        return mountPoint;
    }

    @JSONField(name = "mount_point", alternateNames = {"mountPoint"})
    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Map<String, String> getFsMap() {
        return fsMap;
    }

    public void setFsMap(Map<String, String> fsMap) {
        this.fsMap = fsMap;
    }
}
