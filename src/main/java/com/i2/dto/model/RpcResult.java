/*
 * Builds a reply as an insertion-ordered JSON object, so "code" always comes first and stays 0
 * unless setCode, or setParamJson with key "code", overwrites it.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A file-transfer reply: {"code": N, ...} with the parameters set on it.
 */
public class RpcResult {
    private final JSONObject json = new JSONObject(true);

    public RpcResult() {
        json.put("code", 0);
    }

    public void setCode(int code) {
        json.put("code", code);
    }

    public void setParamJson(String key, Object value) {
        json.put(key, value);
    }

    public String toJsonStr() {
        return json.toJSONString();
    }
}
