/*
 * Runs the v1 storage calls against live local hosts: the DataOperator that DataTransferFactory
 * picks from a storage config, the BrowseStorage listings of S3 prefixes, an FTP folder and a
 * history index in the search host, and the StorageDeleteTaskManager background delete. The
 * objects each test needs are written first through a StorageOperator borrowed from
 * StorageOperatorPool. One FTP server serves every test: init fills ftp-home and starts the
 * server, and stop shuts it down after the last test. Tests share bkt1 but use their own key
 * prefixes or random ids, so they can run again on the same host.
 */
package com.i2.dto.sync;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.i2.TestInstall;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.StorageConfig;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.mode.RuleStatus;
import com.i2.dtov2.storage.operator.StorageOperator;
import com.i2.dtov2.storage.operator.StorageOperatorPool;
import com.i2.util.Utils;
import com.obs.services.model.LifecycleConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.i2.AgentRpc.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The v1 storage calls against the hosts: s3rver (bash bin/hosts.sh s3), the OBS stand-in (bash
 * bin/hosts.sh objstore), the search stand-in (bash bin/hosts.sh search) and an FTP server started
 * here (Apache FtpServer on 127.0.0.1:2121).
 */
class V1StorageTest
{
    /**
     * Started once in init and stopped in stop; it is static because JUnit calls both lifecycle
     * methods without an instance.
     */
    private static FtpServer ftpServer;

    @BeforeAll
    static void init() throws Exception
    {
        TestInstall.init();
        // The probe file the storage calls upload, made at the agent's start.
        Utils.getTestFile();
        // The home folder is relative to the working directory; docs/sub and docs/readme.txt give
        // showFtp one folder and one file to list.
        File home = new File("ftp-home");
        new File(home, "docs/sub").mkdirs();
        Files.write(new File(home, "docs/readme.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(2121);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftppass");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // The user is saved in the factory's user manager before createServer, so the server
        // starts with this login.
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();
    }

    @AfterAll
    static void stop()
    {
        ftpServer.stop();
    }

    static StorageConfig s3()
    {
        // Config for the local S3 host on https port 4568 with path-style addressing. The secret
        // goes through encryptAES256, while the FTP configs below pass their password as it is.
        StorageConfig config = new StorageConfig("s3", "S3RVER", AESTools.encryptAES256("S3RVER"),
                "https://127.0.0.1:4568", "10", null, null, "Path");
        // The local endpoint is https, so certificate checks are turned off for this config.
        config.setSslVerify("false");
        return config;
    }

    static void put(String bucket, String key, String text) throws Exception
    {
        // A fresh s3() config is built on every call, and the pool is asked for an operator that
        // matches it.
        StorageOperator operator = StorageOperatorPool.getInstance().getStorageOperator(s3());
        try
        {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so the stream and the
            // declared size agree.
            operator.write(new ByteArrayInputStream(bytes), bucket, key, bytes.length, new RuleStatus());
        }
        finally
        {
            // The operator goes back to the pool even when the write throws, so a failed put does
            // not leave the pool short.
            StorageOperatorPool.getInstance().putStorageOperator(operator);
        }
    }

    @Test
    void dataOperatorFindsAndDeletesObjectsAndFailsOnWhatS3Lacks() throws Exception
    {
        // The object is written first, so the existence check and the delete have something to act
        // on.
        put("bkt1", "v1op/backup_data_i2dto_x.zip", "backup");
        DataOperator operator = DataTransferFactory.getDataOperator(s3().getConfigMap());
        assertTrue(operator instanceof S3Operator);
        assertTrue(operator.doesSupportUserMeta("bkt1:/v1op/"));
        // The key is found both as bkt1:key and as bkt1:/key, as this check and the one after the
        // delete show.
        assertTrue(operator.doesObjectExist("bkt1:v1op/backup_data_i2dto_x.zip"));
        // deleteBackupData takes the key and the bucket as separate arguments, and 0 is its
        // success code.
        assertEquals(0, operator.deleteBackupData("v1op/backup_data_i2dto_x.zip", "bkt1"));
        assertFalse(operator.doesObjectExist("bkt1:/v1op/backup_data_i2dto_x.zip"));
        // S3 has no archive classes or cold access: the call fails and the service answers an error.
        assertThrows(UnsupportedOperationException.class, () -> operator.getBucketDirectColdAccess("bkt1"));
    }

    @Test
    void obsLifecycleStorageClassRestoreAndColdAccess() throws Exception
    {
        // OBS config for the local host on port 9100 over plain http, so no ssl setting is made.
        StorageConfig obs = new StorageConfig("obs", "testing", AESTools.encryptAES256("testing"),
                "http://127.0.0.1:9100", "10", null, null, "Path");
        DataOperator operator = DataTransferFactory.getDataOperator(obs.getConfigMap());
        // A rule added as add_bucket_lifecyc_rule_v1 adds it, then removed by id.
        String id = "w" + System.nanoTime();
        LifecycleConfiguration config = operator.getLifecycleConfig("bkt1");
        // getLifecycleConfig may answer null for a bucket that has no rules, and a new
        // configuration is used then. Otherwise the rules already there stay in the set that is
        // written back.
        config = config == null ? new LifecycleConfiguration() : config;
        LifecycleConfiguration.Rule rule = config.new Rule();
        rule.setId(id);
        rule.setPrefix("logs/");
        rule.setEnabled(true);
        rule.setExpiration(config.new Expiration(30));
        config.addRule(rule);
        // The whole configuration is written back, so the new rule sits beside whatever rules bkt1
        // already had.
        assertEquals(0, operator.setBucketLifecycleConfiguration("bkt1", config));
        assertTrue(operator.getBucketlifecycleRules("bkt1").stream()
                .anyMatch(r -> id.equals(r.getId()) && r.getExpiration().getDays() == 30 && "logs/".equals(r.getPrefix())));
        // Rules to delete are passed as a map keyed by id; here the id maps to itself.
        assertEquals(0, operator.deleteLifecycleRule("bkt1", Map.of(id, id)));
        assertFalse(operator.getBucketlifecycleRules("bkt1").stream().anyMatch(r -> id.equals(r.getId())));

        StorageOperator v2 = StorageOperatorPool.getInstance().getStorageOperator(obs);
        try
        {
            // A one-byte object is enough for the storage class and restore calls.
            v2.write(new ByteArrayInputStream(new byte[] {1}), "bkt1", "cold/a.bin", 1, new RuleStatus());
        }
        finally
        {
            StorageOperatorPool.getInstance().putStorageOperator(v2);
        }
        // On the object still in the class it was written in, restore answers -1.
        assertEquals(-1, operator.restoreObject("bkt1:/cold/a.bin", 1, 2));
        // Moving the object to COLD is what lets the next two restore calls answer 0.
        assertEquals(0, operator.modifyStorageType("bkt1", "cold/a.bin", "COLD"));
        // requested, then already done: both answer 0, which the v1 call reports as success
        assertEquals(0, operator.restoreObject("bkt1:/cold/a.bin", 1, 2));
        assertEquals(0, operator.restoreObject("bkt1:/cold/a.bin", 1, 2));

        // Cold access is switched with the strings Enabled and Disabled and read back as a boolean
        // after each switch.
        assertEquals(0, operator.setDirectColdAccess("bkt1", "Enabled"));
        assertTrue(operator.getBucketDirectColdAccess("bkt1"));
        assertEquals(0, operator.setDirectColdAccess("bkt1", "Disabled"));
        assertFalse(operator.getBucketDirectColdAccess("bkt1"));
    }

    @Test
    void objectPrefixIsListedPageByPageAndAsOneLevel() throws Exception
    {
        // 1001 objects make two pages of the operator's 1000.
        if (!DataTransferFactory.getDataOperator(s3().getConfigMap()).doesObjectExist("bkt1:/v1page/f1000"))
        {
            // Eight threads write the 1001 keys f0 to f1000 in parallel, and each put borrows its
            // own pooled operator.
            ExecutorService pool = Executors.newFixedThreadPool(8);
            List<Future<?>> puts = new ArrayList<>();
            // f1000 is the last index here, so the check above skips this upload when an earlier
            // run already wrote every object.
            for (int i = 0; i <= 1000; i++)
            {
                String key = "v1page/f" + i;
                // key is declared inside the loop, so each task captures its own value. Returning
                // null makes the lambda a Callable, which may throw the checked exception that put
                // declares.
                puts.add(pool.submit(() -> {
                    put("bkt1", key, "x");
                    return null;
                }));
            }
            // get rethrows a failed put as an ExecutionException, so the test stops here before
            // the listing is checked.
            for (Future<?> f : puts)
            {
                f.get();
            }
            pool.shutdown();
        }
        // Written on every run, this adds one subfolder beside the 1001 files, giving the prefix
        // 1002 entries in all.
        put("bkt1", "v1page/sub/inner.txt", "y");

        // An empty marker asks for the first page.
        JSONObject first = JSON.parseObject(BrowseStorage.getObjectByPage(s3(), "bkt1:/v1page/", ""));
        assertEquals(1000, first.getJSONArray("dir_list").size());
        String next = first.getString("next");
        // The first page is full, so it hands back a non-empty marker for the next one.
        assertTrue(next != null && !next.isEmpty());
        JSONObject second = JSON.parseObject(BrowseStorage.getObjectByPage(s3(), "bkt1:/v1page/", next));
        // The second page holds the 2 entries left of 1002 after the first 1000.
        assertEquals(2, second.getJSONArray("dir_list").size());
        // prev on the second page is the empty marker that opened the first page.
        assertEquals("", second.getString("prev"));
        // The last page has no next marker.
        assertNull(second.getString("next"));

        // With true only folders are listed, and sub is the one folder under v1page/.
        JSONArray dirsOnly = JSON.parseArray(BrowseStorage.browse(s3(), "bkt1:/v1page/", true));
        assertEquals(1, dirsOnly.size());
        assertEquals("sub", dirsOnly.getJSONObject(0).getString("name"));
        // With false, files and the folder come back together in one answer of 1002 entries, with
        // no paging.
        assertEquals(1002, JSON.parseArray(BrowseStorage.browse(s3(), "bkt1:/v1page/", false)).size());
        // Browsing / with folders only lists the buckets, each written as its name followed by a
        // colon.
        assertTrue(BrowseStorage.browse(s3(), "/", true).contains("\"bkt1:\""));
    }

    @Test
    void ftpFolderIsListed() throws Exception
    {
        // The FTP config is rooted at /docs, the folder init filled.
        StorageConfig ftp = new StorageConfig("ftp", "ftpuser", "ftppass", "127.0.0.1:2121", "10", "/docs",
                null, null, null);
        // An empty path lists the root itself: the folder sub comes before readme.txt, and isdir
        // is the string 1 or 0.
        JSONArray all = JSON.parseArray(BrowseStorage.showFtp(ftp, "", false));
        assertEquals("[{\"name\":\"sub\",\"isdir\":\"1\"},{\"name\":\"readme.txt\",\"isdir\":\"0\"}]", all.toJSONString());
        // With folders only, the same root given as / lists just sub.
        assertEquals(1, JSON.parseArray(BrowseStorage.showFtp(ftp, "/", true)).size());
        StorageConfig wrong = new StorageConfig("ftp", "ftpuser", "bad", "127.0.0.1:2121", "10", "/docs",
                null, null, null);
        // A wrong password makes the listing throw IOException rather than answer an empty list.
        assertThrows(java.io.IOException.class, () -> BrowseStorage.showFtp(wrong, "", false));
    }

    @Test
    void historyTreeListsTheEntriesOfOneTimePoint() throws Exception
    {
        // A fresh index name per run keeps documents from earlier runs out of the query.
        String index = "history_w" + System.nanoTime();
        HttpClient http = HttpClient.newHttpClient();
        for (String doc : List.of("{\"timePoint\":100,\"dir\":\"bkt1:/h/\",\"name\":\"b.txt\",\"isdir\":\"0\"}",
                "{\"timePoint\":100,\"dir\":\"bkt1:/h/\",\"name\":\"a\",\"isdir\":\"1\"}",
                "{\"timePoint\":200,\"dir\":\"bkt1:/h/\",\"name\":\"later.txt\",\"isdir\":\"0\"}"))
        {
            // The documents go straight to the search host's document API. Two share timePoint
            // 100; the one at 200 must not show up. The bodies are discarded, but send still waits
            // for each response.
            http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9200/" + index + "/_doc"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(doc)).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
        Map<String, String> history = Map.of("hosts", "127.0.0.1:9200", "mapper_index", index);
        // Only the two entries of time point 100 come back with code 0, the folder a before the
        // file b.txt.
        assertEquals("{\"code\":0,\"list\":[{\"name\":\"a\",\"isdir\":\"1\"},{\"name\":\"b.txt\",\"isdir\":\"0\"}]}",
                BrowseStorage.getHistoryMapper("bkt1:/h/", "100", history, ""));
        // An index that does not exist answers code 0 and an empty list, not an error.
        assertEquals("{\"code\":0,\"list\":[]}",
                BrowseStorage.getHistoryMapper("bkt1:/h/", "100", Map.of("hosts", "127.0.0.1:9200", "mapper_index", index + "x"), ""));
    }

    @Test
    void deleteTaskRemovesListedFilesAndFoldersAndReportsStatus() throws Exception
    {
        put("bkt1", "v1del/a.txt", "a");
        put("bkt1", "v1del/keep.txt", "k");
        put("bkt1", "v1del/sub/b.txt", "b");
        put("bkt1", "v1del/sub/deeper/c.txt", "c");
        // The task names a.txt and the folder sub; keep.txt is in the same folder but is not
        // named.
        DtoDir dir = new DtoDir("bkt1:/v1del/");
        dir.setFileList(Set.of(new DtoFile("a.txt")));
        dir.setSubDirList(Set.of("sub"));
        // The delete runs in the background, and its progress is read by the task id del-1.
        StorageDeleteTaskManager.getInstance().addTask(s3(), "del-1", List.of(dir));
        // The status is fetched and parsed again on each call, so every check sees the task's
        // current state.
        Callable<JSONObject> status = () -> JSON.parseObject(StorageDeleteTaskManager.getInstance().getTaskStatusById("del-1").getStatusJsonString());
        waitFor("delete task finished", 10, () -> "finished".equals(status.call().getString("status")));
        // total counts files, not named entries: a.txt plus b.txt and deeper/c.txt found under sub
        // make 3.
        assertEquals(3, status.call().getIntValue("total"));
        assertEquals(3, status.call().getIntValue("deleted"));
        DataOperator operator = DataTransferFactory.getDataOperator(s3().getConfigMap());
        assertFalse(operator.doesObjectExist("bkt1:/v1del/a.txt"));
        // Files in nested folders under a named folder are deleted too.
        assertFalse(operator.doesObjectExist("bkt1:/v1del/sub/deeper/c.txt"));
        assertTrue(operator.doesObjectExist("bkt1:/v1del/keep.txt"));
        // An unknown task id answers null, not an error.
        assertNull(StorageDeleteTaskManager.getInstance().getTaskStatusById("no-such-task"));
    }
}
