/*
 * Validates a JSON request string against required keys and an optional any-of set, and keeps the
 * last parsed object for Para(). Para() is therefore only meaningful after CheckPara, and it
 * reflects whichever call parsed last.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks a request's parameters: every required key must be present, and when alternatives were
 * added, at least one of them too. Para() gives the parameters of the last request checked.
 */
public class ParaRule {
    private final List<String> required;
    private final List<String> alternatives = new ArrayList<>();
    private JSONObject para = new JSONObject();

    public ParaRule(String[] required) {
        this.required = Arrays.asList(required);
    }

    /**
     * Alternatives accumulate across calls; duplicates are harmless because only anyMatch reads
     * them.
     */
    public void AddAlter(String[] alter) {
        alternatives.addAll(Arrays.asList(alter));
    }

    /**
     * False when json is not a JSON object or lacks a required key or every alternative.
     */
    public boolean CheckPara(String json) {
        JSONObject obj;
        try {
            obj = JSON.parseObject(json);
        } catch (RuntimeException e) {
            return false;
        }
        if (obj == null) {
            return false;
        }
        // para is replaced before the key checks, so a request that then fails still leaves its
        // object available through Para().
        para = obj;
        for (String key : required) {
            // A key present with a JSON null counts as missing here, whereas alternatives use
            // containsKey and accept an explicit null.
            if (obj.get(key) == null) {
                return false;
            }
        }
        return alternatives.isEmpty() || alternatives.stream().anyMatch(obj::containsKey);
    }

    public JSONObject Para() {
        return para;
    }
}
