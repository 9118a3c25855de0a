/*
 * Builds Elasticsearch request bodies as fastjson objects and sends them through one EsClient,
 * which init must create before any query. Path lookups use the path index both ways, path to id
 * and id to path. searchCount and fuzzySearch share the filter built by query, so a count and its
 * pages agree. A 404 from the service, such as a missing index, reads as no result. closeClient
 * may be called whether or not init ran.
 */
package com.i2.dto.dao.es;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.BackupRecord;
import com.i2.dto.param.BackupRecordParam;
import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Backup history in the search service. Two indices, named in conf/es.conf: {@code index} (default
 * "backup_record") holds one document per backed-up file: the fields of {@link BackupRecord} (srcId, destId,
 * fileName, afterName) and backupTime, by which pages are ordered newest first; {@code path_index} (default
 * "path_mapping") holds the directories, one document {"path": dir} per path id, the id being the document id.
 */
public class EsBackUpRecordDao
{
    private final Map<String, String> esMap;

    /**
     * Null until init runs; every query method needs it set.
     */
    private EsClient client;

    public EsBackUpRecordDao(Map<String, String> esMap)
    {
        this.esMap = esMap;
    }

    /**
     * Opens the connection.
     *
     * @param https true to reach the search service over https whatever es.conf's scheme says
     */
    public void init(boolean https)
    {
        client = new EsClient(esMap, https);
    }

    /** The id of a directory, 0 when it is not known. */
    public long getPathMappingId(String path) throws IOException
    {
        JSONObject body = new JSONObject();
        // One hit is enough: the first document whose path matches gives the id.
        body.put("size", 1);
        // A term query compares the exact value, so the path must be given just as it was indexed.
        body.put("query", EsClient.term("path", path));
        JSONObject result = client.call("POST", "/" + pathIndex() + "/_search", body);
        if (result == null)
        {
            return 0;
        }
        JSONArray hits = result.getJSONObject("hits").getJSONArray("hits");
        // The document id is the path id and must be numeric; an id that is not a number makes
        // parseLong throw.
        return hits.isEmpty() ? 0 : Long.parseLong(hits.getJSONObject(0).getString("_id"));
    }

    /** The directory with this id, "" when it is not known. */
    public String getPathById(long id) throws IOException
    {
        JSONObject result = client.call("GET", "/" + pathIndex() + "/_doc/" + id, null);
        // A missing index comes back as null from call, and a missing document as found=false;
        // both give "".
        if (result == null || !result.getBooleanValue("found"))
        {
            return "";
        }
        return result.getJSONObject("_source").getString("path");
    }

    public long searchCount(BackupRecordParam param) throws IOException
    {
        JSONObject body = new JSONObject();
        body.put("query", query(param));
        JSONObject result = client.call("POST", "/" + index() + "/_count", body);
        // A null reply, for a missing index, counts as 0.
        return result == null ? 0 : result.getLongValue("count");
    }

    /** One page (offset, rows) of the records matching the param, newest backup first. */
    public List<BackupRecord> fuzzySearch(BackupRecordParam param) throws IOException
    {
        JSONObject body = new JSONObject();
        // Paging by from and size: offset 40 with rows 20 returns hits 41 to 60 of the sorted
        // result.
        body.put("from", param.getOffset());
        body.put("size", param.getRows());
        body.put("query", query(param));
        JSONObject order = new JSONObject();
        order.put("backupTime", new JSONObject().fluentPut("order", "desc"));
        JSONArray sort = new JSONArray();
        sort.add(order);
        body.put("sort", sort);
        List<BackupRecord> list = new ArrayList<>();
        JSONObject result = client.call("POST", "/" + index() + "/_search", body);
        if (result == null)
        {
            return list;
        }
        for (Object hit : result.getJSONObject("hits").getJSONArray("hits"))
        {
            JSONObject doc = (JSONObject) hit;
            BackupRecord record = doc.getJSONObject("_source").toJavaObject(BackupRecord.class);
            // The id is taken from the document's _id, replacing any id in _source.
            record.setId(doc.getString("_id"));
            list.add(record);
        }
        return list;
    }

    public void closeClient()
    {
        if (client != null)
        {
            client.close();
        }
    }

    /** Source and destination directory ids, and the file name as a case-insensitive part. */
    private static JSONObject query(BackupRecordParam param)
    {
        JSONArray filter = new JSONArray();
        // Ids of 0 or below add no condition on that side, so an unknown directory (0 from
        // getPathMappingId) widens the search rather than matching nothing.
        if (param.getSrcId() > 0)
        {
            filter.add(EsClient.term("srcId", param.getSrcId()));
        }
        if (param.getDestId() > 0)
        {
            filter.add(EsClient.term("destId", param.getDestId()));
        }
        if (StringUtils.isNotBlank(param.getFileName()))
        {
            // Escapes *, ? and \ with a backslash so they match literally: "a*b" becomes "a\*b",
            // and the pattern becomes "*a\*b*".
            String name = param.getFileName().trim().replaceAll("([*?\\\\])", "\\\\$1");
            JSONObject wildcard = new JSONObject();
            wildcard.put("value", "*" + name + "*");
            wildcard.put("case_insensitive", true);
            filter.add(new JSONObject().fluentPut("wildcard", new JSONObject().fluentPut("fileName", wildcard)));
        }
        if (filter.isEmpty())
        {
            // With no conditions, every record matches.
            return new JSONObject().fluentPut("match_all", new JSONObject());
        }
        // Filter clauses must all match and are not scored; the order comes only from the
        // backupTime sort.
        return new JSONObject().fluentPut("bool", new JSONObject().fluentPut("filter", filter));
    }

    private String index()
    {
        return esMap.getOrDefault("index", "backup_record");
    }

    private String pathIndex()
    {
        return esMap.getOrDefault("path_index", "path_mapping");
    }
}
