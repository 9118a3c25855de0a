package com.i2.dto.dao.es;

import com.alibaba.fastjson.JSONObject;
import com.i2.dto.model.BackupRecord;
import com.i2.dto.model.RuleRunPoint;
import com.i2.dto.param.BackupRecordParam;
import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The search DAOs against the search stand-in (bash bin/hosts.sh search): what getBackupRecord's join in
 * SyncServiceRpcTest does not reach, the name search, the pages and the order, and indices not made yet.
 */
class EsDaoTest {
    private static final String RUN = "t" + System.nanoTime();

    /**
     * Opens and closes a client for each document; a PUT to _doc/id creates the index on first use
     * and overwrites a document with the same id.
     */
    private static void put(String index, String id, String json) throws Exception {
        try (RestClient client = RestClient.builder(new HttpHost("127.0.0.1", 9200)).build()) {
            Request request = new Request("PUT", "/" + index + "/_doc/" + id);
            request.setJsonEntity(json);
            client.performRequest(request);
        }
    }

    private static List<String> ids(List<BackupRecord> records) {
        return records.stream().map(BackupRecord::getId).collect(Collectors.toList());
    }

    @Test
    void backupRecordsAreSearchedByNameAndPagedNewestFirst() throws Exception {
        // r1 and r3 both contain "report" in different letter case, and r2 does not; r1 and r2
        // share srcId 7, and r3 has srcId 8.
        put(RUN + "_bk", "r1", "{\"srcId\":7,\"destId\":9,\"fileName\":\"Report-2024.txt\",\"backupTime\":100}");
        put(RUN + "_bk", "r2", "{\"srcId\":7,\"destId\":9,\"fileName\":\"notes.md\",\"backupTime\":300}");
        put(RUN + "_bk", "r3", "{\"srcId\":8,\"destId\":9,\"fileName\":\"report-old.txt\",\"backupTime\":200}");
        EsBackUpRecordDao dao = new EsBackUpRecordDao(Map.of("hosts", "127.0.0.1:9200", "index", RUN + "_bk", "path_index", RUN + "_path"));
        // init runs before any search, as in every use here.
        dao.init(false);
        try {
            BackupRecordParam byName = JSONObject.parseObject("{\"fileName\":\"REPORT\"}", BackupRecordParam.class);
            byName.setDestId(9);
            byName.setPageRows();
            // The upper-case REPORT matches Report-2024.txt and report-old.txt, so the name match
            // ignores case; r2 is left out.
            assertEquals(2, dao.searchCount(byName));
            // Results are ordered by backupTime, descending: r3 (200) comes before r1 (100).
            assertEquals(Arrays.asList("r3", "r1"), ids(dao.fuzzySearch(byName)));
            byName.setSrcId(7);
            // Adding srcId 7 to the name filter drops r3 and leaves only r1.
            assertEquals(1, dao.searchCount(byName));

            BackupRecordParam secondPage = JSONObject.parseObject("{\"page\":2,\"rows\":1}", BackupRecordParam.class);
            secondPage.setSrcId(7);
            secondPage.setPageRows();
            // Without a name, srcId 7 matches r2 (300) and r1 (100); with one row per page, page 2
            // holds r1.
            assertEquals(Arrays.asList("r1"), ids(dao.fuzzySearch(secondPage)));
            // The path index was never written, so an unknown path gives 0 and an unknown id gives
            // an empty string.
            assertEquals(0, dao.getPathMappingId("/data/none"));
            assertEquals("", dao.getPathById(99));
        } finally {
            dao.closeClient();
        }
    }

    @Test
    void timePointsComeNewestFirst() throws Exception {
        put(RUN + "_tp", "a", "{\"ruleId\":\"rule1\",\"timePoint\":1000}");
        put(RUN + "_tp", "b", "{\"ruleId\":\"rule2\",\"timePoint\":3000}");
        put(RUN + "_tp", "c", "{\"ruleId\":\"rule1\",\"timePoint\":2000}");
        EsTimePointDao dao = new EsTimePointDao(Map.of("hosts", "127.0.0.1:9200", "index", RUN + "_tp"));
        List<RuleRunPoint> points = dao.getAllTimePoints();
        dao.closeClient();
        // The points come back by timePoint, descending (3000, 2000, 1000), whatever order they
        // were written in.
        assertEquals(Arrays.asList(3000L, 2000L, 1000L), points.stream().map(RuleRunPoint::getTimePoint).collect(Collectors.toList()));
        assertEquals("rule2", points.get(0).getRuleId());
        EsTimePointDao none = new EsTimePointDao(Map.of("hosts", "127.0.0.1:9200", "index", RUN + "_none"));
        // An index that was never created yields an empty list rather than an exception.
        assertTrue(none.getAllTimePoints().isEmpty());
        none.closeClient();
    }
}
