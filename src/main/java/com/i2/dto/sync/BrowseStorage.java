/*
 * Turns storage listings into the JSON strings the v1 service returns. browse and getObjectByPage
 * each borrow a pooled v2 operator and always hand it back, while showFtp opens and closes its own
 * FTP connection on every call. getObjectByPage keeps page markers per prefix in a static cache
 * that all calls share, so that a page can point back to its predecessor. getHistoryMapper touches
 * no storage at all; it asks the search service for a stored snapshot of one directory.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.dto.dao.es.EsClient;
import com.i2.dto.model.StorageConfig;
import com.i2.dtov2.mode.ListFileVO;
import com.i2.dtov2.mode.MarkerCache;
import com.i2.dtov2.mode.PageListFileRes;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.I2ExceptionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Browsing for the v1 service. Object storages are listed through the v2 operators; an FTP
 * storage (user, password and address in the accesskey, secretkey and endpoint of its config) is
 * listed with an FTP client. browse and showFtp answer a JSON array of {"name", "isdir": "1"|"0"},
 * directories first, as the local directory listing does.
 */
public class BrowseStorage
{
    private static final Logger logger = LogManager.getLogger(BrowseStorage.class.getName());

    private static final int FTP_DEFAULT_PORT = 21;

    /**
     * Caps one history query at 10000 hits; any further entries under the same directory and time
     * point are not returned.
     */
    private static final int HISTORY_MAX_ENTRIES = 10000;

    private static final int FTP_TIMEOUT_MS = 30000;

    /**
     * Page markers seen per listed prefix, so a page can name the previous and next ones.
     */
    private static final Map<String, MarkerCache> MARKER_CACHE = new ConcurrentHashMap<>();

    /**
     * A blank or "/" prefix lists the buckets, each as the directory "bucket:"; otherwise prefix
     * is "bucket:/path" and that level of the bucket is listed.
     */
    public static String browse(StorageConfig storConfig, String prefix, boolean onlyDir)
    {
        List<String> dirs = new ArrayList<>();
        List<String> files = new ArrayList<>();
        // The operator is borrowed before the try, so the finally block always has one to give
        // back.
        StorageOperator operator = StorageOperatorPool.getInstance().getStorageOperator(storConfig);
        try
        {
            if (StringUtils.isBlank(prefix) || "/".equals(prefix))
            {
                for (String bucket : operator.getAllBucket())
                {
                    dirs.add(bucket + ":");
                }
            }
            else
            {
                // prefix must contain ':'; without it indexOf gives -1 and substring throws.
                String bucket = prefix.substring(0, prefix.indexOf(":"));
                String path = objectPrefix(prefix);
                String marker = null;
                // Loops page by page until the operator returns a blank marker, so the whole level
                // is gathered into one answer, in the order the pages arrive and unsorted.
                do
                {
                    PageListFileRes page = operator.listObjectByPage(bucket, path, marker);
                    for (ListFileVO item : page.getFiles())
                    {
                        if (item.isDir())
                        {
                            // Directory names arrive with a trailing '/', which is cut off here:
                            // 'a/b/' becomes 'a/b'.
                            dirs.add(StringUtils.removeEnd(item.getName(), "/"));
                        }
                        else
                        {
                            files.add(item.getName());
                        }
                    }
                    marker = page.getMarker();
                }
                while (StringUtils.isNotBlank(marker));
            }
        }
        finally
        {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
        // onlyDir swaps the files for an empty list, so only the directories are emitted.
        return toListing(dirs, onlyDir ? new ArrayList<>() : files);
    }

    /**
     * Lists the FTP folder prefix, taken under the storage's remote path when it has one.
     */
    public static String showFtp(StorageConfig storConfig, String prefix, boolean onlyDir) throws IOException
    {
        String address = storConfig.getEndpoint();
        String host = address;
        int port = FTP_DEFAULT_PORT;
        // A port is split off only when the endpoint has exactly one colon and it is not at
        // position 0. 'host:2121' gives port 2121, while a value with several colons stays whole
        // and keeps port 21. A non-numeric port makes parseInt throw.
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon)
        {
            host = address.substring(0, colon);
            port = Integer.parseInt(address.substring(colon + 1));
        }
        String dir = StringUtils.defaultString(prefix);
        if (StringUtils.isNotBlank(storConfig.getRemotePath()))
        {
            // Joins remote path and prefix with exactly one slash: remote '/data/' with prefix
            // '/sub' gives '/data/sub', and with an empty prefix gives '/data/'.
            dir = StringUtils.removeEnd(storConfig.getRemotePath(), "/") + "/" + StringUtils.removeStart(dir, "/");
        }
        // The root '/' is listed only when both the remote path and the prefix are empty.
        if (dir.isEmpty())
        {
            dir = "/";
        }

        FTPClient ftp = new FTPClient();
        ftp.setControlEncoding(StandardCharsets.UTF_8.name());
        ftp.setConnectTimeout(FTP_TIMEOUT_MS);
        ftp.setDefaultTimeout(FTP_TIMEOUT_MS);
        try
        {
            ftp.connect(host, port);
            // The greeting after connect must be a 2xx reply and login must succeed; otherwise the
            // server's reply text goes into the IOException.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())
                    || !ftp.login(storConfig.getAccesskey(), storConfig.getSecretkey()))
            {
                throw new IOException("FTP login failed: " + ftp.getReplyString());
            }
            // Passive mode is set before listing, so the client side opens the data connection.
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            List<String> dirs = new ArrayList<>();
            List<String> files = new ArrayList<>();
            FTPFile[] items = ftp.listFiles(dir);
            // The reply code is checked after listing, so a refused LIST raises an IOException
            // instead of being answered as an empty folder.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
            {
                throw new IOException("FTP list failed: " + ftp.getReplyString());
            }
            for (FTPFile item : items)
            {
                // Skips null entries and the '.' and '..' entries; an entry that is neither
                // directory nor file, such as a symbolic link, is dropped by the branches below.
                if (item == null || ".".equals(item.getName()) || "..".equals(item.getName()))
                {
                    continue;
                }
                if (item.isDirectory())
                {
                    dirs.add(item.getName());
                }
                else if (item.isFile())
                {
                    files.add(item.getName());
                }
            }
            // Logs out before building the answer; the finally block still disconnects whether
            // logout or any earlier step failed.
            ftp.logout();
            // Unlike browse, FTP names are sorted in natural String order, which is
            // case-sensitive, so 'B' comes before 'a'.
            dirs.sort(null);
            files.sort(null);
            return toListing(dirs, onlyDir ? new ArrayList<>() : files);
        }
        finally
        {
            if (ftp.isConnected())
            {
                ftp.disconnect();
            }
        }
    }

    /**
     * One page of the level prefix ("bucket:/path"): {"dir_list": [{"name", "isdir"}], "prev",
     * "next"}, where prev and next are the markers of the neighbouring pages; a blank or "/"
     * prefix lists the buckets.
     */
    public static String getObjectByPage(StorageConfig storConfig, String prefix, String marker)
    {
        JSONObject res = new JSONObject();
        JSONArray dirList = new JSONArray();
        StorageOperator operator = StorageOperatorPool.getInstance().getStorageOperator(storConfig);
        try
        {
            if (StringUtils.isNotBlank(prefix) && !"/".equals(prefix))
            {
                String bucket = prefix.substring(0, prefix.indexOf(":"));
                PageListFileRes page = operator.listObjectByPage(bucket, objectPrefix(prefix), marker);
                String nextMarker = page.getMarker();
                MarkerCache.CacheNode currentNode = null;
                // A page with a next marker records the link from marker to nextMarker in this
                // prefix's cache and takes the node returned; the first page passes a null marker.
                if (nextMarker != null)
                {
                    currentNode = MARKER_CACHE.computeIfAbsent(prefix, key -> new MarkerCache())
                            .addOrUpdate(marker, nextMarker);
                }
                else if (StringUtils.isNotBlank(marker) && MARKER_CACHE.containsKey(prefix))
                {
                    currentNode = MARKER_CACHE.get(prefix).get(marker);
                }
                MarkerCache.CacheNode prev = currentNode == null ? null : currentNode.getPrev();
                MarkerCache.CacheNode next = currentNode == null ? null : currentNode.getNext();
                // prev and next are always put, as null when unknown; WriteMapNullValue keeps such
                // keys in the output instead of dropping them.
                res.put("prev", prev == null ? null : prev.getValue());
                res.put("next", next == null ? null : next.getValue());
                page.getFiles().forEach(item -> dirList.add(JSONObject.toJSON(item)));
            }
            else
            {
                // Buckets are listed as directories named 'bucket:', the same form browse uses,
                // with no paging.
                operator.getAllBucket().forEach(bucket -> dirList.add(JSONObject.toJSON(new ListFileVO(bucket + ":", true))));
                res.put("prev", null);
                res.put("next", null);
            }
        }
        finally
        {
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
        res.put("dir_list", dirList);
        return JSONObject.toJSONString(res, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
    }

    /**
     * The history tree at a time point: the entries directly under prefix that the history mapper
     * index (es.conf history.mapper_index, default "history_mapper") holds for that time point,
     * one document {"timePoint", "dir", "name", "isdir", "mapperPath"} per entry; mapperPath, when
     * given, picks one mapper's entries. Answers {"code": 0, "list": [{"name", "isdir"}]}, or
     * {"code": 500, "list": []} when the search service cannot be asked.
     */
    public static String getHistoryMapper(String prefix, String timepoint, Map<String, String> esHistoryMap,
            String mapperPath)
    {
        JSONObject res = new JSONObject(true);
        JSONArray list = new JSONArray();
        // Starts as a failure answer; code becomes 0 only after the search returns, so a blank
        // hosts value or an IOException leaves 500 with an empty list.
        res.put("code", 500);
        res.put("list", list);
        String hosts = esHistoryMap.get("hosts");
        if (StringUtils.isBlank(hosts))
        {
            return res.toJSONString();
        }
        JSONArray must = new JSONArray();
        // timepoint must be a decimal long; parseLong throws otherwise, before any request is
        // made.
        must.add(EsClient.term("timePoint", Long.parseLong(timepoint)));
        // A null prefix is queried as the empty string.
        must.add(EsClient.term("dir", StringUtils.defaultString(prefix)));
        if (StringUtils.isNotBlank(mapperPath))
        {
            must.add(EsClient.term("mapperPath", mapperPath));
        }
        JSONObject body = new JSONObject();
        body.put("size", HISTORY_MAX_ENTRIES);
        // Terms in a bool filter must all match and are not scored, so the hits come back only in
        // the name order set below.
        body.put("query", new JSONObject().fluentPut("bool", new JSONObject().fluentPut("filter", must)));
        body.put("sort", new JSONArray().fluentAdd(new JSONObject().fluentPut("name", "asc")));
        EsClient client = new EsClient(esHistoryMap, false);
        try
        {
            JSONObject result = client.call("POST",
                    "/" + esHistoryMap.getOrDefault("mapper_index", "history_mapper") + "/_search", body);
            // No result: a history index that does not exist yet holds no entries.
            for (Object hit : result == null ? new JSONArray() : result.getJSONObject("hits").getJSONArray("hits"))
            {
                // Only name and isdir are copied from each hit; timePoint, dir and mapperPath are
                // left out of the answer.
                JSONObject source = ((JSONObject) hit).getJSONObject("_source");
                JSONObject item = new JSONObject(true);
                item.put("name", source.getString("name"));
                item.put("isdir", source.getString("isdir"));
                list.add(item);
            }
            res.put("code", 0);
        }
        catch (IOException e)
        {
            // The error is logged and not rethrown, so the caller sees only code 500.
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, BrowseStorage.class.getName()));
        }
        finally
        {
            // The client is closed on every path, including an unchecked failure while reading the
            // response.
            client.close();
        }
        return res.toJSONString();
    }

    /**
     * "bucket:/dir/sub/" gives "dir/sub/".
     */
    private static String objectPrefix(String prefix)
    {
        String path = prefix.substring(prefix.indexOf(":") + 1);
        return StringUtils.removeStart(path, "/");
    }

    private static String toListing(List<String> dirs, List<String> files)
    {
        JSONArray listing = new JSONArray();
        for (String dir : dirs)
        {
            // An ordered JSONObject, so each entry serializes name before isdir; all directories
            // come before all files.
            JSONObject item = new JSONObject(true);
            item.put("name", dir);
            item.put("isdir", "1");
            listing.add(item);
        }
        for (String file : files)
        {
            JSONObject item = new JSONObject(true);
            item.put("name", file);
            item.put("isdir", "0");
            listing.add(item);
        }
        return listing.toJSONString();
    }
}
