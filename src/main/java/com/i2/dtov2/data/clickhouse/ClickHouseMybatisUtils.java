/*
 * Lazily builds one shared MyBatis session factory for the archive catalogue. Every entry point
 * first calls initArchiveDatabase, which returns at once when the factory exists or no host is
 * configured; otherwise it creates the database and table and then publishes the factory. reset
 * closes and clears the factory, so the next call rebuilds it from the current settings. The
 * volatile field lets unsynchronized readers see a factory once initialisation has finished.
 */
package com.i2.dtov2.data.clickhouse;

import com.i2.dto.model.ArchiveRecord;
import com.i2.dtov2.data.sql.MybatisUtil;
import com.i2.util.SyncConfig;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * The archive catalogue in ClickHouse (HTTP interface), set by dtoreg.conf archive_db_host,
 * archive_db_port (8123), archive_db_name, archive_db_user and archive_db_password (AES at rest).
 * Without archive_db_host no catalogue is kept.
 */
public class ClickHouseMybatisUtils {
    private static final String DRIVER = "ru.yandex.clickhouse.ClickHouseDriver";
    /** Uncompressed replies: the LZ4-compressed HTTP replies of older servers (Debian's 18.16) fail. */
    private static final String PARAMS = "compress=0";

    /**
     * Stays null until initialisation succeeds; a failure leaves it null, so the next call tries
     * again.
     */
    private static volatile SqlSessionFactory factory;

    private ClickHouseMybatisUtils() {
    }

    /** True when a ClickHouse archive database is configured. */
    public static boolean isEnabled() {
        return StringUtils.isNotBlank(SyncConfig.getInstance().getConfigByKey("archive_db_host"));
    }

    /** Creates the archive database and table if missing; does nothing when none is configured. */
    public static synchronized void initArchiveDatabase() throws SQLException {
        if (factory != null || !isEnabled()) {
            return;
        }
        SyncConfig config = SyncConfig.getInstance();
        // The URL names no database, so the database can be created before anything uses it; a
        // blank port falls back to 8123.
        String server = "jdbc:clickhouse://" + config.getConfigByKey("archive_db_host") + ":"
                + StringUtils.defaultIfBlank(config.getConfigByKey("archive_db_port"), "8123") + "/";
        // A blank name or user falls back to "default".
        String name = StringUtils.defaultIfBlank(config.getConfigByKey("archive_db_name"), "default");
        String user = StringUtils.defaultIfBlank(config.getConfigByKey("archive_db_user"), "default");
        String password = MybatisUtil.decryptPassword(config.getConfigByKey("archive_db_password"));
        try {
            Class.forName(DRIVER);
        } catch (ClassNotFoundException e) {
            throw new SQLException(e);
        }
        // Strips backticks from the name and wraps it in new ones, so it can be used as an
        // identifier in SQL text; e.g., my`db becomes `mydb`.
        String quotedName = "`" + name.replace("`", "") + "`";
        // Runs on the server-level URL, because the database may not exist yet.
        MybatisUtil.createDatabase(server + "?" + PARAMS, user, password, quotedName);
        // The driver leaves the database out of prepared statements, so the mapper names it (${archivedb}).
        Properties variables = new Properties();
        variables.setProperty("archivedb", quotedName);
        SqlSessionFactory built = MybatisUtil.buildFactory(DRIVER, server + name + "?" + PARAMS, user, password, variables);
        try (SqlSession session = built.openSession(true)) {
            session.update("ClickHouseArchive.create");
        }
        // Published only after the table exists, so other callers never get a factory for a
        // database without the table.
        factory = built;
    }

    /** Drops the connection so that the next use reads the settings again. */
    public static synchronized void reset() {
        if (factory != null) {
            MybatisUtil.closeAll(factory);
        }
        factory = null;
    }

    /** Adds archived files to the catalogue (nothing when none is configured). */
    public static void insertArchiveRecords(List<ArchiveRecord> records) throws SQLException {
        initArchiveDatabase();
        // With no catalogue configured, or nothing to add, no session is opened.
        if (factory == null || records.isEmpty()) {
            return;
        }
        // Uses the batch executor without auto-commit: inserts are queued and sent at commit, and
        // an exception before commit leaves them unsent when the session closes.
        try (SqlSession session = factory.openSession(ExecutorType.BATCH, false)) {
            for (ArchiveRecord record : records) {
                session.insert("ClickHouseArchive.insert", record);
            }
            session.commit();
        }
    }

    /** A session on the archive database, or null when none is configured. */
    public static SqlSession openSession() throws SQLException {
        initArchiveDatabase();
        // Auto-commit session; callers must handle null and close the session.
        return factory == null ? null : factory.openSession(true);
    }
}
