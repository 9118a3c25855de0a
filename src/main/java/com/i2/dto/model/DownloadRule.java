/*
 * Each v1 setter converts its argument and stores it through a v2 setter, so the parent holds the
 * only copy of the data; dirMap is the one value this class also keeps itself. The converting
 * setters and getSrcStorConfig are hidden from fastjson, so JSON serialization and binding use the
 * v2 property names, while dirMap stays a JSON property of its own.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The v1 name of a download rule. It is the v2 DownloadRule with the v1 setter names (ruleName,
 * bwStr, code, uncompress, dirMap, realMap, volumeUser, volumePassword, the source as v1
 * StorageConfig) and the v1 time point in milliseconds.
 */
public class DownloadRule extends com.i2.dtov2.mode.rule.DownloadRule {
    private Map<String, String> dirMap;

    @JSONField(serialize = false, deserialize = false)
    public void setRuleName(String ruleName) {
        setName(ruleName);
    }

    @JSONField(serialize = false, deserialize = false)
    public void setBwStr(String bw) {
        setBw(bw);
    }

    /**
     * The encrypt password as sent, or "" for none.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setCode(String code) {
        setEncryptPass(code);
    }

    /**
     * The source's compress setting (the request's srcCompress).
     */
    @JSONField(serialize = false, deserialize = false)
    public void setUncompress(int uncompress) {
        // The int is stored as its decimal string, so 1 becomes "1".
        setSrcCompress(String.valueOf(uncompress));
    }

    /**
     * The point in time to recover, in milliseconds; the v2 rule keeps it in seconds.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setTimePoint(long timePoint) {
        // Integer division truncates, so 1700000123456 ms becomes 1700000123 s; a result above
        // 2147483647 seconds wraps when it is cast to int.
        setTimePoint((int) (timePoint / 1000));
    }

    public Map<String, String> getDirMap() {
        return dirMap;
    }

    /**
     * Source to destination directories; also sets source and dest in the map's order.
     */
    public void setDirMap(Map<String, String> dirMap) {
        // Keys and values are copied in the map's iteration order, so source[i] lines up with
        // dest[i] in a map such as a LinkedHashMap; the map must not be null.
        this.dirMap = dirMap;
        setSource(new ArrayList<>(dirMap.keySet()));
        setDest(new ArrayList<>(dirMap.values()));
    }

    /**
     * Source to real path, for history recovery; kept as the real list in source order.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setRealMap(Map<String, String> realMap) {
        // Only the values are kept, in the map's iteration order, which must match the source
        // order that setDirMap set.
        setReal(new ArrayList<>(realMap.values()));
    }

    @JSONField(serialize = false, deserialize = false)
    public void setVolumeUser(String user) {
        setUser(user);
    }

    /**
     * The volume password in AES form.
     */
    @JSONField(serialize = false, deserialize = false)
    public void setVolumePassword(String password) {
        setPassword(password);
    }

    /**
     * The directories to leave out.
     */
    public void compileExList(List<String> exList) {
        // The list is copied, so later changes to the caller's list do not reach the rule; the
        // list must not be null.
        setExList(new ArrayList<>(exList));
    }

    @JSONField(serialize = false, deserialize = false)
    public StorageConfig getSrcStorConfig() {
        // A getter with a side effect: it replaces the stored source with the result of
        // StorageConfig.v1 before returning it, and the cast depends on v1 returning a
        // StorageConfig.
        setSrcStorage(StorageConfig.v1(getSrcStorage()));
        return (StorageConfig) getSrcStorage();
    }

    @JSONField(serialize = false, deserialize = false)
    public void setSrcStorConfig(StorageConfig config) {
        setSrcStorage(config);
    }
}
