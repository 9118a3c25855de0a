package com.i2.dto.dao;

import com.alibaba.fastjson.JSONObject;
import com.i2.AgentRpc;
import com.i2.TestInstall;
import com.i2.dto.model.ArchiveRecord;
import com.i2.dto.model.CompareResult;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.RevertRecord;
import com.i2.dto.param.RecordParam;
import com.i2.dto.param.RevertRecordParam;
import com.i2.dto.security.AESTools;
import com.i2.dto.security.CertTools;
import com.i2.dtov2.common.TranBytesUtil;
import com.i2.dtov2.data.dao.ArchiveRecordDao;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.dtov2.data.sql.dao.RevertRecordSqlDao;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.ScanResult;
import com.i2.util.Utils;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The v1 DAOs as SyncServiceImpl calls them, over the v2 tables. */
class V1DaoTest {
    private static final DaoFactory FACTORY = DtoDaoProvider.getInstnace();

    @BeforeAll
    static void init() throws Exception {
        TestInstall.init();
        CertTools.initTmpCert(Utils.getSecurityPath(), false);
    }

    private static ScanResult row(long execId, int type, String dir, String name) {
        ScanResult row = new ScanResult();
        row.setExecId(execId);
        row.setType(type);
        row.setSrcDir(dir);
        row.setFileName(name);
        return row;
    }

    @Test
    void ruleFileListsAndRunResults() throws Exception {
        String rule = "v1dao" + System.nanoTime();
        ExecResult run = new ExecResult();
        run.setMissCount(3);
        ExecResultDao.getInstance().insert(run, rule);
        long exec = run.getId();
        ScanResultDao.getInstance().insert(rule, Arrays.asList(row(exec, 2, "/src/a/", "x.txt"),
                row(exec, 2, "/src/a/", "y.txt"), row(exec, 2, "/src/b/", "z.txt"), row(exec, 1, "/src/a/", "d.txt")));
        ScanResultDao.getInstance().insertFailFile(rule, row(exec, 0, "/src/c/", "f.txt"));

        Dao miss = FACTORY.getDaoByType("miss", rule);
        assertEquals(3, miss.getCount());
        List<DtoDir> dirs = miss.getDtoDirList(0, 10);
        assertEquals(Arrays.asList("/src/a/", "/src/b/"), Arrays.asList(dirs.get(0).getPath(), dirs.get(1).getPath()));
        assertEquals(2, dirs.get(0).getFileList().size());
        assertEquals(1, miss.getDtoDirList(2, 10).size());
        assertEquals(1, FACTORY.getDaoByType("diff", rule).getCount());
        assertEquals("/src/c/", FACTORY.getDaoByType("fail", rule).getDtoDirList(0, 10).get(0).getPath());
        assertEquals(0, FACTORY.getDaoByType("orphan", rule).getCount());
        assertNull(FACTORY.getDaoByType("bogus", rule));

        List<CompareResult> results = FACTORY.getCompareDao().getList(rule, null);
        assertEquals(1, results.size());
        assertEquals(3, JSONObject.parseObject(results.get(0).getResultJsonString(false)).getIntValue("missCount"));
        assertEquals(exec, FACTORY.getCompareDao().getList(rule, String.valueOf(exec)).get(0).getId());
        assertTrue(FACTORY.getCompareDao().getList("v1dao-none", null).isEmpty());
    }

    private static int mapping(String path) throws Exception {
        try (SqlSession session = MybatisUtil.openSession();
             PreparedStatement ps = session.getConnection().prepareStatement(
                     "INSERT INTO path_mapping (path, sto_uuid) VALUES (?, 'sto1')", Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, path);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    @Test
    void archiveAndRevertRecordsResolveTheirPathMappings() throws Exception {
        String year = "2031";
        String dir = "/v1dao" + System.nanoTime() + "/src/";
        int src = mapping(dir);
        int dest = mapping("bk:/dst/");
        MybatisUtil.initArchiveDB(year);
        MybatisUtil.initRevertDB(year);
        ArchiveRecord archived = new ArchiveRecord();
        archived.setSrcPath(dir);
        archived.setMappingId(src);
        archived.setDestPath("bk:/dst/");
        archived.setDestMappingId(dest);
        archived.setFileName("a.txt");
        archived.setAfterName("a.txt_1");
        ArchiveRecordDao.getInstance().insert(year, archived);
        RevertRecord reverted = new RevertRecord();
        reverted.setSrcPath(dir);
        reverted.setSrcPathId(src);
        reverted.setDestPath("bk:/dst/");
        reverted.setDestPathId(dest);
        reverted.setFileName("a.txt");
        RevertRecordSqlDao.getInstance().insert(year, archived.getId(), reverted);

        PathMappingDao paths = FACTORY.getPathMappingDao();
        String search = dir.substring(0, dir.length() - 1);
        assertEquals(src, paths.getPathMappingIdForSearch(search));
        assertEquals(0, paths.getPathMappingIdForSearch(search + "x"));
        assertEquals(search, paths.getEntityByMappingId(src).getPath());
        assertEquals("bk:/dst", paths.getEntityByMappingId(dest).getPath());

        RecordParam param = new RecordParam();
        param.setDataSource(year);
        param.setMappingId(src);
        param.setPageRows();
        ArchiveDao archive = FACTORY.getArchiveDao(year);
        assertEquals(1, archive.getCountByParam(param));
        ArchiveRecord found = archive.getList(param).get(0);
        assertEquals(dest, (int) found.getDestMappingId());
        assertEquals("a.txt_1", found.getAfterName());
        assertEquals(0, FACTORY.getArchiveDao("2032").getCountByParam(param));

        RevertRecordParam revertParam = new RevertRecordParam();
        revertParam.setSrcPathId(src);
        revertParam.setPageRows();
        RevertRecordDao revert = FACTORY.getRevertRecordDao(year);
        assertEquals(1, revert.getCountByParam(revertParam));
        assertEquals(dest, revert.getList(revertParam).get(0).getDestPathId());
        assertTrue(FACTORY.getRevertRecordDao("2032").getList(revertParam).isEmpty());
        assertTrue(FACTORY.getSourceDateDao().getSourceDate().stream().anyMatch(d -> year.equals(d.getDataSource())));
    }

    private static long total(Map<String, String> configs) {
        String plain = new String(AESTools.decryptAES256(configs.get("info2key1")), StandardCharsets.UTF_8);
        return JSONObject.parseObject(plain).getLongValue("total");
    }

    @Test
    void trafficCounterIsZeroedOnlyWhenAbsentAndNeverLowered() throws Exception {
        SysConfigDao dao = FACTORY.getSysConfigDao();
        dao.zeroBytes();
        long start = total(dao.getConfigs("info2key1"));
        TranBytesUtil.addTranBytes(100);
        dao.zeroBytes();
        assertEquals(start + 100, total(dao.getConfigs("info2key1")));

        AgentRpc cc = new AgentRpc(0, Utils.getSecurityPath());
        String local = dao.getConfigs("info2key1").get("info2key1");
        dao.syncTraffic(local, cc.rsa("{\"total\":" + (start + 5000) + "}"));
        assertEquals(start + 5000, total(dao.getConfigs("info2key1")));
        dao.syncTraffic(local, cc.rsa("{\"total\":7}"));
        dao.syncTraffic(local, "not-rsa");
        assertEquals(start + 5000, total(dao.getConfigs("info2key1")));
        assertTrue(dao.getConfigs("info2key9").isEmpty());
    }
}
