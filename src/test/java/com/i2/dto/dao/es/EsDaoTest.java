package com.i2.dto.dao.es;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.BackupRecord;
import com.i2.dto.model.RuleRunPoint;
import com.i2.dto.param.BackupRecordParam;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Backup records and time points indexed into the search stand-in (bash bin/hosts.sh search) come back. */
class EsDaoTest {
    private static final String RUN = "t" + System.nanoTime();
    private static final Map<String, String> ES = new HashMap<>();

    private static void put(RestClient client, String index, String id, String json) throws Exception {
        Request request = new Request("PUT", "/" + index + "/_doc/" + id);
        request.setJsonEntity(json);
        client.performRequest(request);
    }

    @BeforeAll
    static void index() throws Exception {
        ES.put("hosts", "127.0.0.1:9200");
        ES.put("index", RUN + "_bk");
        ES.put("path_index", RUN + "_path");
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", 9200)).build()) {
            put(client, RUN + "_path", "7", "{\"path\":\"/data/src\"}");
            put(client, RUN + "_path", "8", "{\"path\":\"/data/other\"}");
            put(client, RUN + "_path", "9", "{\"path\":\"bk:/dst\"}");
            put(client, RUN + "_bk", "r1", "{\"srcId\":7,\"destId\":9,\"fileName\":\"Report-2024.txt\",\"afterName\":\"Report-2024.txt\",\"backupTime\":100}");
            put(client, RUN + "_bk", "r2", "{\"srcId\":7,\"destId\":9,\"fileName\":\"notes.md\",\"afterName\":\"notes.md\",\"backupTime\":300}");
            put(client, RUN + "_bk", "r3", "{\"srcId\":8,\"destId\":9,\"fileName\":\"report-old.txt\",\"afterName\":\"report-old.txt\",\"backupTime\":200}");
            put(client, RUN + "_tp", "a", "{\"ruleId\":\"rule1\",\"timePoint\":1000}");
            put(client, RUN + "_tp", "b", "{\"ruleId\":\"rule2\",\"timePoint\":3000}");
            put(client, RUN + "_tp", "c", "{\"ruleId\":\"rule1\",\"timePoint\":2000}");
        }
    }

    private static List<String> ids(List<BackupRecord> records) {
        return records.stream().map(BackupRecord::getId).collect(Collectors.toList());
    }

    @Test
    void backupRecordsAreSearchedByPathIdsAndNameAndPaged() throws Exception {
        EsBackUpRecordDao dao = new EsBackUpRecordDao(ES);
        dao.init(false);
        try {
            assertEquals(7, dao.getPathMappingId("/data/src"));
            assertEquals(0, dao.getPathMappingId("/data/none"));
            assertEquals("bk:/dst", dao.getPathById(9));
            assertEquals("", dao.getPathById(99));

            BackupRecordParam bySrc = new BackupRecordParam();
            bySrc.setSrcId(7);
            bySrc.setPageRows();
            assertEquals(2, dao.searchCount(bySrc));
            List<BackupRecord> records = dao.fuzzySearch(bySrc);
            assertEquals(Arrays.asList("r2", "r1"), ids(records));
            assertEquals(9, records.get(0).getDestId());
            assertEquals("notes.md", records.get(0).getAfterName());

            BackupRecordParam byName = JSONObject.parseObject("{\"fileName\":\"REPORT\",\"destPath\":\"bk:/dst\"}", BackupRecordParam.class);
            byName.setDestId(9);
            byName.setPageRows();
            assertEquals(2, dao.searchCount(byName));
            assertEquals(Arrays.asList("r3", "r1"), ids(dao.fuzzySearch(byName)));
            byName.setSrcId(7);
            assertEquals(1, dao.searchCount(byName));

            BackupRecordParam secondPage = JSONObject.parseObject("{\"page\":2,\"rows\":1}", BackupRecordParam.class);
            secondPage.setSrcId(7);
            secondPage.setPageRows();
            assertEquals(Arrays.asList("r1"), ids(dao.fuzzySearch(secondPage)));
        } finally {
            dao.closeClient();
        }
        EsBackUpRecordDao none = new EsBackUpRecordDao(Map.of("hosts", "127.0.0.1:9200", "index", RUN + "_none"));
        none.init(false);
        assertEquals(0, none.searchCount(new BackupRecordParam()));
        none.closeClient();
    }

    @Test
    void timePointsComeNewestFirst() throws Exception {
        EsTimePointDao dao = new EsTimePointDao(Map.of("hosts", "127.0.0.1:9200", "index", RUN + "_tp"));
        List<RuleRunPoint> points = dao.getAllTimePoints();
        dao.closeClient();
        assertEquals(Arrays.asList(3000L, 2000L, 1000L), points.stream().map(RuleRunPoint::getTimePoint).collect(Collectors.toList()));
        assertEquals("rule2", points.get(0).getRuleId());
        EsTimePointDao empty = new EsTimePointDao(Map.of("hosts", "127.0.0.1:9200", "index", RUN + "_none"));
        assertTrue(empty.getAllTimePoints().isEmpty());
        empty.closeClient();
    }
}
