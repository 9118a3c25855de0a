/*
 * Unit checks for the value types of the mode package: the Bandwidth rule parser, the page links
 * MarkerCache keeps, ExecResult JSON output, a Java serialization round trip of RetryFile through
 * Utils, and the defaults of RuleStatus and WriteParams. TestInstall.init runs once before any
 * test. Each test builds its own objects, so no state passes between tests and they can run in any
 * order.
 */
package com.i2.dtov2.mode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.i2.TestInstall;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.LocalTime;

import static org.junit.jupiter.api.Assertions.*;

class ModeTest {

    @BeforeAll
    static void init() {
        // Runs once for the whole class because it is static under BeforeAll, so every test sees
        // the same prepared setup.
        TestInstall.init();
    }

    @Test
    void bandwidthFollowsTheRuleString() {
        // An empty rule and a zero both read as -1, the value the last check below calls
        // unlimited. A bare number is a flat limit that holds at any time.
        assertEquals(-1, new Bandwidth("").getBandwidth());
        assertEquals(2048, new Bandwidth("2048").getBandwidth());
        assertEquals(-1, new Bandwidth("0").getBandwidth());

        // Windows are split by semicolons, and the entry with no time range is the default for
        // times outside every window. The parser also takes the one-digit hour in 6:00. Trace:
        // 18:00 is past the end of 08:00-18:00, since the end is exclusive, and before 22:00, so
        // it gets the default 500.
        Bandwidth bw = new Bandwidth("08:00-18:00=100; 22:00-6:00=50; 500");
        assertEquals(100, bw.getBandwidth(LocalTime.of(8, 0)));
        assertEquals(100, bw.getBandwidth(LocalTime.of(17, 59)));
        assertEquals(500, bw.getBandwidth(LocalTime.of(18, 0)), "end minute is outside the window");
        // 22:00-6:00 ends earlier in the day than it starts, so it is read as running past
        // midnight, and 23:30 gets 50.
        assertEquals(50, bw.getBandwidth(LocalTime.of(23, 30)), "window wraps past midnight");
        assertEquals(50, bw.getBandwidth(LocalTime.of(5, 59)));
        // 07:00 is after the wrapped window ends at 06:00 and before 08:00, so the default
        // applies.
        assertEquals(500, bw.getBandwidth(LocalTime.of(7, 0)));
        assertEquals(-1, new Bandwidth("08:00-09:00=10").getBandwidth(LocalTime.NOON), "no default: unlimited");

        // Both are rejected when the object is built: a word that is not a number, and a window
        // whose times have no minutes.
        assertThrows(IllegalArgumentException.class, () -> new Bandwidth("fast"));
        assertThrows(IllegalArgumentException.class, () -> new Bandwidth("8-9=10"));
    }

    /**
     * The sequence read_obj_and_dir makes while a user pages forward and back through a listing.
     */
    @Test
    void markerCacheGivesPrevAndNextPages() {
        // addOrUpdate(marker, nextMarker) records the marker one page was read with and the marker
        // returned for the page after it. The node it returns links back to the previous page's
        // marker and forward to the next one. The first page uses "" and has no previous page.
        MarkerCache cache = new MarkerCache();
        MarkerCache.CacheNode first = cache.addOrUpdate("", "k100");
        assertNull(first.getPrev());
        assertEquals("k100", first.getNext().getValue());

        MarkerCache.CacheNode second = cache.addOrUpdate("k100", "k200");
        assertEquals("", second.getPrev().getValue());
        assertEquals("k200", second.getNext().getValue());

        // last page: no next marker, the handler looks the current marker up
        MarkerCache.CacheNode last = cache.get("k200");
        assertEquals("k100", last.getPrev().getValue());
        assertNull(last.getNext());
        assertNull(cache.get("k999"), "a marker never seen has no node");

        // going back to page two keeps its neighbours
        MarkerCache.CacheNode again = cache.addOrUpdate("k100", "k200");
        assertSame(second, again);
        assertEquals("", again.getPrev().getValue());
        assertEquals("k200", again.getNext().getValue());
    }

    @Test
    void execResultJsonForCmpResult() {
        // The constructor arguments are the diff, miss, skip and scan counts, in that order, as
        // the asserts below read them.
        ExecResult result = new ExecResult(3, 4, 5, 12);
        result.setId(9L);
        result.setRuleId("r1");
        result.setTranCount(7);
        result.setTranBytes(1024);
        result.setStartTime(100);
        result.setFinishTime(160);
        result.setDirMap("{/a=b:/x}");
        result.setDetailUuid("r1");
        result.setLastStartTime(55);

        // With false the JSON leaves out the detail fields. With true it adds detailUuid and
        // lastStartTime, as the second parse shows.
        JSONObject brief = JSON.parseObject(result.getResultJsonString(false));
        assertEquals(9L, brief.getLongValue("id"));
        assertEquals(3, brief.getIntValue("diffCount"));
        assertEquals(4, brief.getIntValue("missCount"));
        assertEquals(5, brief.getIntValue("skipCount"));
        assertEquals(12, brief.getIntValue("scanCount"));
        assertEquals(7, brief.getIntValue("tranCount"));
        assertEquals(1024, brief.getIntValue("tranBytes"));
        assertEquals(160, brief.getIntValue("finishTime"));
        assertEquals("{/a=b:/x}", brief.getString("dirMap"));
        assertFalse(brief.containsKey("detailUuid"));

        JSONObject detailed = JSON.parseObject(result.getResultJsonString(true));
        assertEquals("r1", detailed.getString("detailUuid"));
        assertEquals(55, detailed.getIntValue("lastStartTime"));
    }

    /**
     * Retry and need-transfer files hold the statuses through Java serialization (Utils.zipObject).
     */
    @Test
    void retryFileSurvivesMetaSerialization() throws Exception {
        // The status reaches a target storage through its path mapper, so the round trip has to
        // carry the whole object graph and not only the RetryFile fields.
        com.i2.dtov2.mode.rule.StorageConfig target = new com.i2.dtov2.mode.rule.StorageConfig();
        target.setStoUuid("u1");
        SyncPathMapper mapper = new SyncPathMapper();
        mapper.setTargetBucket("bk");
        mapper.setTargetStorage(target);
        I2DtoFileStatus status = new I2DtoFileStatus();
        status.setPath("dir/a.txt");
        status.setLength(12);
        status.setPathMapper(mapper);
        ScanResult row = new ScanResult();
        row.setType(3);
        RetryFile retry = new RetryFile(status, "dir/a.txt", row, 7L);
        retry.setRetryCount(2);

        // zipObject and then unzipObject return a new list. The asserts read through the copy's
        // nested objects down to the storage uuid.
        @SuppressWarnings("unchecked")
        java.util.List<RetryFile> back = (java.util.List<RetryFile>) com.i2.util.Utils.unzipObject(
                com.i2.util.Utils.zipObject(new java.util.ArrayList<>(java.util.List.of(retry))));
        RetryFile copy = back.get(0);
        assertEquals(7L, copy.getExecId());
        assertEquals(2, copy.getRetryCount());
        assertEquals(3, copy.getScanResult().getType());
        assertEquals(12, copy.getSrcFileStatus().getLength());
        // The test never sets isThaw, yet the copy must report true.
        assertTrue(copy.getSrcFileStatus().isThaw());
        assertEquals("u1", copy.getSrcFileStatus().getPathMapper().getTargetStorage().getStoUuid());
    }

    /**
     * Operators abort a multipart write when the status is 0 and need a checkpoint file; a revert
     * writes with fresh objects of both.
     */
    @Test
    void freshStatusAndWriteParamsLetAWriteRun() {
        // The check rules out only 0. It does not fix which nonzero value a new status starts
        // with.
        assertNotEquals(0, new RuleStatus().getStatus());
        // Each new WriteParams must give a path that is not null and differs from the next one's,
        // so two writes never share a checkpoint file.
        String a = new WriteParams().getCheckpointPath();
        assertNotNull(a);
        assertNotEquals(a, new WriteParams().getCheckpointPath(), "each write has its own checkpoint");
    }
}
