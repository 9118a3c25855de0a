/*
 * Wraps one Elasticsearch RestClient built from the es.conf settings. call sends a method, a path
 * and an optional JSON body, and parses the whole reply as a fastjson object. Callers treat a null
 * reply as an absent index or document. The RestClient holds its connections until close, which
 * each owner calls when done.
 */
package com.i2.dto.dao.es;

import com.alibaba.fastjson.JSONObject;
import com.i2.util.I2ExceptionUtils;
import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The search-service connection the ES DAOs and the v1 history tree share (Elasticsearch low-level REST
 * client). Settings come from conf/es.conf through EsConfig: {@code hosts} ("host:port[,host:port]"), optional
 * {@code scheme} (http).
 */
public class EsClient
{
    private static final Logger logger = LogManager.getLogger(EsClient.class.getName());

    private final RestClient client;

    public EsClient(Map<String, String> esMap, boolean https)
    {
        String scheme = https ? "https" : esMap.getOrDefault("scheme", "http");
        List<HttpHost> hosts = new ArrayList<>();
        // hosts is required: without it, get returns null and split throws.
        for (String address : esMap.get("hosts").split(","))
        {
            String host = address.trim();
            // Splits at the last colon: "es1:9200" gives host es1 and port 9200. An entry without
            // a port fails to parse and stops the constructor.
            int colon = host.lastIndexOf(':');
            hosts.add(new HttpHost(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)), scheme));
        }
        client = RestClient.builder(hosts.toArray(new HttpHost[0])).build();
    }

    /** Runs one request; a 404 gives null, other failures throw. */
    public JSONObject call(String method, String path, JSONObject body) throws IOException
    {
        Request request = new Request(method, path);
        if (body != null)
        {
            // With no body, no entity is attached, as for the GET document lookup.
            request.setJsonEntity(body.toJSONString());
        }
        try
        {
            Response response = client.performRequest(request);
            // The reply body is read whole into a string and then parsed.
            return JSONObject.parseObject(EntityUtils.toString(response.getEntity()));
        }
        catch (ResponseException e)
        {
            // Only a 404 becomes null; any other error status is rethrown as the same
            // ResponseException.
            if (e.getResponse().getStatusLine().getStatusCode() == 404)
            {
                return null;
            }
            throw e;
        }
    }

    /** Closes the connection; a failure is logged. */
    public void close()
    {
        try
        {
            client.close();
        }
        catch (IOException e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, EsClient.class.getName()));
        }
    }

    /** The query {"term": {field: value}}. */
    public static JSONObject term(String field, Object value)
    {
        return new JSONObject().fluentPut("term", new JSONObject().fluentPut(field, value));
    }
}
