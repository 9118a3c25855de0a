/*
 * Extends the v2 rule with v1 alias setters that forward to the inherited v2 ones, plus a few
 * v1-only fields. The aliases are hidden from fastjson, so only the v2 properties bind under their
 * own names. setConfigDirMap derives the source and dest lists from one map, keeping them
 * index-aligned. The storage getters upgrade a stored v2 storage to v1 in place on first access.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The v1 name of a sync rule. It is the v2 SyncRule with the v1 setter names (ruleName, bwStr,
 * code, compress, attrSync, configDirMap, the storages as v1 StorageConfig), so the rule object is
 * one and the same for both engines.
 */
public class SyncRule extends com.i2.dtov2.mode.rule.SyncRule {
    private String synchostId;
    private String jsonStr;
    private boolean targetSupportUserMeta;
    private Map<String, String> configDirMap;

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

    @JSONField(serialize = false, deserialize = false)
    public void setCompress(int compress) {
        setTargetCompress(compress);
    }

    @JSONField(serialize = false, deserialize = false)
    public void setAttrSync(int attrSync) {
        setAttrsync(attrSync);
    }

    public String getSynchostId() {
        return synchostId;
    }

    public void setSynchostId(String synchostId) {
        this.synchostId = synchostId;
    }

    public String getJsonStr() {
        return jsonStr;
    }

    /**
     * The request JSON the rule was built from.
     */
    public void setJsonStr(String jsonStr) {
        this.jsonStr = jsonStr;
    }

    public boolean isTargetSupportUserMeta() {
        return targetSupportUserMeta;
    }

    public void setTargetSupportUserMeta(boolean targetSupportUserMeta) {
        this.targetSupportUserMeta = targetSupportUserMeta;
    }

    /**
     * Any archiveFlag above 0 enables archiving; serialize=false keeps this derived value out of
     * JSON output.
     */
    @JSONField(serialize = false)
    public boolean isArchiveEnable() {
        return getArchiveFlag() > 0;
    }

    public Map<String, String> getConfigDirMap() {
        return configDirMap;
    }

    /**
     * Source to destination directories; also sets source and dest in the map's order.
     */
    public void setConfigDirMap(Map<String, String> configDirMap) {
        // The map's iteration order decides the pairing: source index i and dest index i come from
        // the same entry, so a LinkedHashMap keeps the caller's order while a HashMap gives an
        // arbitrary one. A null map throws on keySet after configDirMap has already been assigned.
        this.configDirMap = configDirMap;
        setSource(new ArrayList<>(configDirMap.keySet()));
        setDest(new ArrayList<>(configDirMap.values()));
    }

    /**
     * The directories to leave out.
     */
    public void compileExMap(List<String> exList) {
        // Copies the list, so later changes to exList by the caller do not reach the rule; a null
        // exList throws.
        setExList(new ArrayList<>(exList));
    }

    /**
     * The source as the v1 type; a v2 one is swapped for a v1 copy held by the rule, so changes
     * made through the result stay with the rule. The same for the target.
     */
    @JSONField(serialize = false, deserialize = false)
    public StorageConfig getSrcStorConfig() {
        // Writes back before returning, so later calls find a v1 object and return the same
        // reference; a null storage stays null.
        setSrcStorage(StorageConfig.v1(getSrcStorage()));
        return (StorageConfig) getSrcStorage();
    }

    @JSONField(serialize = false, deserialize = false)
    public void setSrcStorConfig(StorageConfig config) {
        setSrcStorage(config);
    }

    @JSONField(serialize = false, deserialize = false)
    public StorageConfig getTargetStorConfig() {
        setTargetStorage(StorageConfig.v1(getTargetStorage()));
        return (StorageConfig) getTargetStorage();
    }

    @JSONField(serialize = false, deserialize = false)
    public void setTargetStorConfig(StorageConfig config) {
        setTargetStorage(config);
    }
}
