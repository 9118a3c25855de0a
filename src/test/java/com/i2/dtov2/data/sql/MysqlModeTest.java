/*
 * Switches the agent to MySQL mode by rewriting dtoreg.conf, then checks two things. A run row and
 * a file row written through the ordinary DAOs must land in one MariaDB database, counted over a
 * direct JDBC connection. No per-rule local database folder may appear. After all tests the
 * original configuration file is put back, or removed if there was none.
 */
package com.i2.dtov2.data.sql;

import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dtov2.data.dao.ExecResultDao;
import com.i2.dtov2.data.dao.ScanResultDao;
import com.i2.dtov2.mode.ExecResult;
import com.i2.dtov2.mode.ScanResult;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** MySQL mode against the MariaDB host (bash bin/hosts.sh mariadb): the same DAOs, one database. */
class MysqlModeTest {
    private static File conf;
    private static byte[] saved;

    @BeforeAll
    static void init() throws Exception {
        TestInstall.init();
        conf = new File(Utils.getConfPath() + "dtoreg.conf");
        // Null records that no file existed, so restore() deletes the file instead of writing it
        // back.
        saved = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
        Map<String, String> map = new HashMap<>();
        map.put("syncdb_type", "mysql");
        map.put("syncdb_host", "127.0.0.1");
        map.put("syncdb_port", "3306");
        map.put("syncdb_name", "unused");
        map.put("syncdb_username", "i2dto");
        // The stored password is encrypted, while the JDBC check below uses the plain text.
        map.put("syncdb_password", AESTools.encryptAES256("i2dto-test"));
        Utils.saveConf(conf.getPath(), map);
        SyncConfig.getInstance().reinit();
        // As registration does when it is given syncdb_name.
        MybatisUtil.setMysqlDatabaseName("i2dto_test");
    }

    @AfterAll
    static void restore() throws Exception {
        if (saved != null) {
            Files.write(conf.toPath(), saved);
        } else {
            Files.delete(conf.toPath());
        }
        SyncConfig.getInstance().reinit();
        // Clears the database name override so later tests in the same JVM do not inherit it.
        MybatisUtil.setMysqlDatabaseName(null);
    }

    @Test
    void runsAndFileRowsGoToMariaDb() throws Exception {
        assertEquals("mysql", MybatisUtil.getDatabaseType());
        String rule = "rule-" + UUID.randomUUID();
        ExecResult run = new ExecResult();
        run.setRuleId(rule);
        run.setStopReason(4);
        ExecResultDao.getInstance().insert(run, rule);
        // The insert is expected to fill in the generated id, which the scan row then references
        // as its exec id.
        assertNotNull(run.getId());
        assertTrue(ExecResultDao.getInstance().checkTableExists(rule));
        ScanResult row = new ScanResult();
        row.setExecId(run.getId());
        row.setType(2);
        row.setSrcDir("/src/");
        row.setFileName("m.txt");
        ScanResultDao.getInstance().insert(rule, Collections.singletonList(row));
        // A row inserted with type 2 is expected to be counted as a miss.
        assertEquals(1, ScanResultDao.getInstance().countByType("miss", rule, null));

        // No per-rule folder under the local data path may appear in MySQL mode.
        assertFalse(new File(Utils.getDataDbPath() + "rule" + File.separator + rule).exists());
        try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/i2dto_test", "i2dto", "i2dto-test");
             PreparedStatement st = conn.prepareStatement("SELECT COUNT(*) FROM exec_result WHERE rule_id = ?")) {
            st.setString(1, rule);
            try (ResultSet rs = st.executeQuery()) {
                // COUNT(*) always yields exactly one row, so the result of next() is not checked.
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
        }
    }
}
