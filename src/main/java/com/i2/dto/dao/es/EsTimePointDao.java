/*
 * Opens its own EsClient from the history settings at construction, with https off so es.conf's
 * scheme applies, and runs one sorted match_all search over the history index. The client lives
 * until closeClient, so each instance must be closed after use. At most MAX_POINTS points come
 * back, the newest ones; older points beyond that are not returned.
 */
package com.i2.dto.dao.es;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.RuleRunPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Recovery time points in the search service: the history index (es.conf {@code history.index}, default
 * "rule_run_point") holds one document {"ruleId", "timePoint"} per rule run.
 */
public class EsTimePointDao
{
    /** The most time points one call returns (the search service's default result window). */
    private static final int MAX_POINTS = 10000;

    private final Map<String, String> historyMap;

    private final EsClient client;

    public EsTimePointDao(Map<String, String> historyMap)
    {
        this.historyMap = historyMap;
        this.client = new EsClient(historyMap, false);
    }

    /** Every time point, newest first. */
    public List<RuleRunPoint> getAllTimePoints() throws IOException
    {
        JSONObject body = new JSONObject();
        body.put("size", MAX_POINTS);
        body.put("query", new JSONObject().fluentPut("match_all", new JSONObject()));
        JSONArray sort = new JSONArray();
        sort.add(new JSONObject().fluentPut("timePoint", new JSONObject().fluentPut("order", "desc")));
        body.put("sort", sort);
        List<RuleRunPoint> list = new ArrayList<>();
        // The index name defaults to rule_run_point; a missing index gives an empty list through
        // call's null.
        JSONObject result = client.call("POST", "/" + historyMap.getOrDefault("index", "rule_run_point") + "/_search", body);
        if (result == null)
        {
            return list;
        }
        for (Object hit : result.getJSONObject("hits").getJSONArray("hits"))
        {
            // Only _source is mapped; the document's own _id is not kept.
            list.add(((JSONObject) hit).getJSONObject("_source").toJavaObject(RuleRunPoint.class));
        }
        return list;
    }

    public void closeClient()
    {
        client.close();
    }
}
