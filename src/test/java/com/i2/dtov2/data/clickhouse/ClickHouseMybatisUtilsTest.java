/*
 * Writes an archive record into the ClickHouse database named in dtoreg.conf and reads it back
 * over JDBC, then checks that with no host configured no session is opened. The tests change
 * dtoreg.conf, so init keeps its bytes and restore puts them back, or deletes the file if it was
 * not there. restore then reloads SyncConfig and resets ClickHouseMybatisUtils, so later tests run
 * with the earlier settings.
 */
package com.i2.dtov2.data.clickhouse;

import com.i2.TestInstall;
import com.i2.dto.security.AESTools;
import com.i2.dto.model.ArchiveRecord;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The archive catalogue in the ClickHouse host (bash bin/hosts.sh clickhouse). */
class ClickHouseMybatisUtilsTest {
    private static File conf;
    private static byte[] saved;

    @BeforeAll
    static void init() throws Exception {
        TestInstall.init();
        conf = new File(Utils.getConfPath() + "dtoreg.conf");
        // null records that the file did not exist, so restore deletes it instead of writing it
        // back.
        saved = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
    }

    @AfterAll
    static void restore() throws Exception {
        if (saved != null) {
            Files.write(conf.toPath(), saved);
        } else {
            Files.deleteIfExists(conf.toPath());
        }
        // Reloading after the restore keeps the settings loaded by these tests from reaching later
        // tests.
        SyncConfig.getInstance().reinit();
        ClickHouseMybatisUtils.reset();
    }

    private static void configure(String host) {
        Map<String, String> map = new HashMap<>();
        map.put("archive_db_host", host);
        map.put("archive_db_port", "8123");
        map.put("archive_db_name", "i2dto_test");
        map.put("archive_db_user", "default");
        // the default user has no password: synchost_add stores an RSA-wrapped "" as AES of ""
        map.put("archive_db_password", AESTools.encryptAES256(""));
        Utils.saveConf(conf.getPath(), map);
        // Both steps are needed: SyncConfig rereads the file, and reset drops what
        // ClickHouseMybatisUtils built from the old settings.
        SyncConfig.getInstance().reinit();
        ClickHouseMybatisUtils.reset();
    }

    @Test
    void anArchivedFileIsReadBackFromClickHouse() throws Exception {
        configure("127.0.0.1");
        // Sets up the archive database before the insert; the query below reads
        // i2dto_test.archive_record.
        ClickHouseMybatisUtils.initArchiveDatabase();
        // A random name per run, so rows left by earlier runs do not match the query.
        String name = UUID.randomUUID() + ".txt";
        ArchiveRecord record = new ArchiveRecord();
        record.setSrcPath("/data/a/");
        record.setFileName(name);
        record.setDestPath("bk:/arc/");
        record.setAfterName(name);
        record.setFileModifyTime(1234L);
        ClickHouseMybatisUtils.insertArchiveRecords(Collections.singletonList(record));

        // The session's JDBC connection is used directly, so the check reads the stored columns
        // themselves; both resources close when the block ends.
        try (SqlSession session = ClickHouseMybatisUtils.openSession();
             PreparedStatement st = session.getConnection().prepareStatement(
                     "SELECT dest_path, file_modify_time, file_delete_time FROM i2dto_test.archive_record WHERE file_name = ?")) {
            st.setString(1, name);
            try (ResultSet rs = st.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("bk:/arc/", rs.getString(1));
                assertEquals(1234L, rs.getLong(2));
                // file_delete_time was never set, so it reads as SQL NULL.
                assertNull(rs.getObject(3));
            }
        }
    }

    @Test
    void withoutAnArchiveDatabaseNothingIsKept() throws Exception {
        configure("");
        ClickHouseMybatisUtils.initArchiveDatabase();
        // With an empty host, openSession answers null rather than throwing, so callers must check
        // for it.
        assertNull(ClickHouseMybatisUtils.openSession());
    }
}
