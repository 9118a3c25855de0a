/*
 * Tests the v1 DAOs from the shared DaoFactory against a test install that has a temporary
 * certificate under the security path. The first test covers the licence traffic counter, which is
 * kept AES-encrypted as JSON under the config key info2key1. The second covers the empty, zero or
 * null answers v1 callers get for unknown types, years, paths and compare keys. init must run
 * first because total decrypts with AESTools and AgentRpc wraps values with RSA, both under that
 * install.
 */
package com.i2.dto.dao;

import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.util.Utils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The v1 DAOs where they differ from the v2 ones they face (their joins with SyncServiceImpl run in
 * SyncServiceRpcTest): the licence's traffic counter and the cases a v1 caller meets that v2 does not.
 */
class V1DaoTest {
    private static final DaoFactory FACTORY = DtoDaoProvider.getInstnace();

    @BeforeAll
    static void init() throws Exception {
        TestInstall.init();
        CertTools.initTmpCert(Utils.getSecurityPath(), false);
    }

    /**
     * Reads the stored cipher text, AES-256-decrypts it to UTF-8 JSON and returns its total;
     * getLongValue yields 0 when total is absent.
     */
    private static long total(SysConfigDao dao) {
        String stored = dao.getConfigs("info2key1").get("info2key1");
        return JSONObject.parseObject(new String(AESTools.decryptAES256(stored), StandardCharsets.UTF_8)).getLongValue("total");
    }

    @Test
    void trafficCounterIsZeroedOnlyWhenAbsentAndNeverLowered() throws Exception {
        SysConfigDao dao = FACTORY.getSysConfigDao();
        // The first zeroBytes creates the counter if it is absent, so start is whatever earlier
        // runs left in it, not necessarily 0.
        dao.zeroBytes();
        long start = total(dao);
        TranBytesUtil.addTranBytes(100);
        // A second zeroBytes over an existing counter must keep it; with start 0 the value stays
        // 100 rather than dropping back to 0.
        dao.zeroBytes();
        assertEquals(start + 100, total(dao));

        AgentRpc cc = new AgentRpc(0, Utils.getSecurityPath());
        String local = dao.getConfigs("info2key1").get("info2key1");
        // The RSA-wrapped total is higher than the local one, so it is merged in; with start 0 the
        // counter becomes 5000.
        dao.syncTraffic(local, cc.rsa("{\"total\":" + (start + 5000) + "}"));
        assertEquals(start + 5000, total(dao));
        // A lower total (7) and a value that is not RSA-wrapped are both ignored, so the counter
        // stays at start + 5000.
        dao.syncTraffic(local, cc.rsa("{\"total\":7}"));
        dao.syncTraffic(local, "not-rsa");
        assertEquals(start + 5000, total(dao));
        // An unknown key gives an empty map rather than a map holding a null value.
        assertTrue(dao.getConfigs("info2key9").isEmpty());
    }

    @Test
    void unknownListsYearsAndPathsGiveNothing() {
        assertNull(FACTORY.getDaoByType("bogus", "r1"));
        RecordParam param = new RecordParam();
        param.setPageRows();
        // No table was ever made for the year 1999, and the DAO answers with a count of 0 and an
        // empty list instead of failing.
        assertEquals(0, FACTORY.getArchiveDao("1999").getCountByParam(param));
        assertTrue(FACTORY.getArchiveDao("1999").getList(param).isEmpty());
        RevertRecordParam revert = new RevertRecordParam();
        revert.setPageRows();
        assertEquals(0, FACTORY.getRevertRecordDao("1999").getCountByParam(revert));
        // The nanoTime suffix makes the path new on every run, so no mapping exists and 0 stands
        // for "none".
        assertEquals(0, FACTORY.getPathMappingDao().getPathMappingIdForSearch("/v1dao/none/" + System.nanoTime()));
        assertNull(FACTORY.getPathMappingDao().getEntityByMappingId(-1));
        assertTrue(FACTORY.getCompareDao().getList("v1dao-none-" + System.nanoTime(), null).isEmpty());
    }
}
