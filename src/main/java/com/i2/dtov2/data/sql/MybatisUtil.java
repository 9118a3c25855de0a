/*
 * Builds and caches MyBatis session factories over pooled JDBC data sources: one for the main
 * database and, in SQLite mode, one per rule. Every session goes through mainFactory() or
 * ruleFactory(), which build on demand. mainFactory compares the current settings key with the one
 * its factory was built from and reopens on change, while rule factories are built once per rule
 * id. reset closes every pool and is the only place cached factories are dropped. It and
 * initSysConfigDB are synchronized on the class; rule factories rely on
 * ConcurrentHashMap.computeIfAbsent.
 */
package com.i2.dtov2.data.sql;

import com.i2.dto.security.AESTools;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Owns the MyBatis session factories of the SQL store.
 * <p>
 * dtoreg.conf {@code syncdb_type} "mysql" (or "mariadb") selects MySQL: every table lives in the
 * database {@code syncdb_name} on {@code syncdb_host}:{@code syncdb_port}, reached with
 * {@code syncdb_username}/{@code syncdb_password} (AES at rest). Otherwise the store is SQLite: the
 * main database is data/db/sysconfig and each rule has its own database data/db/rule/&lt;ruleId&gt;
 * for its runs, file rows and orphans.
 */
public class MybatisUtil {
    private static final Logger logger = LoggerFactory.getLogger(MybatisUtil.class);
    private static final String CONFIG = "mybatis/mybatis-config.xml";
    /**
     * Years are spliced into table names such as archive_<year>, so only exactly four digits are
     * let through.
     */
    private static final Pattern YEAR = Pattern.compile("\\d{4}");
    /**
     * Run in this order by createTables on the main database, each as Schema.<name>.
     */
    private static final String[] MAIN_TABLES = {"sysConfig", "meta", "stoMessage", "bucketMessage", "pathMapping",
            "sourceDate"};
    /**
     * In MySQL mode these go into the one shared database beside the main tables; in SQLite mode
     * into each rule's own file.
     */
    private static final String[] RULE_TABLES = {"execResult", "scanResult", "orphanFile"};

    /**
     * Volatile so mainFactory() can read it without the class lock; it is written only inside
     * synchronized methods.
     */
    private static volatile SqlSessionFactory mainFactory;
    private static final Map<String, SqlSessionFactory> RULE_FACTORIES = new ConcurrentHashMap<>();
    /**
     * Set by setMysqlDatabaseName; when blank, syncdb_name is used in both settingsKey and
     * buildMysqlFactory.
     */
    private static volatile String mysqlDatabaseName;
    /**
     * The settingsKey the current main factory was built with; null after reset.
     */
    private static volatile String mainKey;

    private MybatisUtil() {
    }

    /** "sqlite" or "mysql", from dtoreg.conf syncdb_type. */
    public static String getDatabaseType() {
        String type = SyncConfig.getInstance().getConfigByKey("syncdb_type");
        // Case-insensitive, and literal.equalsIgnoreCase(null) is false, so a missing key selects
        // SQLite.
        if ("mysql".equalsIgnoreCase(type) || "mariadb".equalsIgnoreCase(type)) {
            return "mysql";
        }
        return "sqlite";
    }

    /** Database name used in MySQL mode from now on (instead of syncdb_name). */
    public static synchronized void setMysqlDatabaseName(String name) {
        mysqlDatabaseName = name;
        // Dropping the factories makes the next session reopen against the new name.
        reset();
    }

    /** Closes every factory; the next use builds them again from the current settings. */
    public static synchronized void reset() {
        if (mainFactory != null) {
            closeAll(mainFactory);
        }
        mainFactory = null;
        mainKey = null;
        // Clearing the map lets initRuleDatabase rebuild each rule factory on next use.
        RULE_FACTORIES.values().forEach(MybatisUtil::closeAll);
        RULE_FACTORIES.clear();
    }

    /** Closes every pooled connection of the factory. */
    public static void closeAll(SqlSessionFactory factory) {
        ((PooledDataSource) factory.getConfiguration().getEnvironment().getDataSource()).forceCloseAll();
    }

    /** Opens (creating if needed) the main database and its tables. */
    public static synchronized void initSysConfigDB() {
        String key = settingsKey();
        // Already open with the same settings, so repeated calls return at once.
        if (mainFactory != null && key.equals(mainKey)) {
            return;
        }
        // The settings changed (e.g. on registration): the store is opened again from them.
        reset();
        SqlSessionFactory factory;
        if ("mysql".equals(getDatabaseType())) {
            factory = buildMysqlFactory();
            // MySQL keeps the rule tables in the main database, so they are created here rather
            // than per rule.
            createTables(factory, RULE_TABLES);
        } else {
            // SQLite creates the database file on connect, but not its directory.
            new File(Utils.getDataDbPath()).mkdirs();
            // No user or password for SQLite; the id column uses SQLite's AUTOINCREMENT syntax.
            factory = buildFactory("org.sqlite.JDBC", sqliteUrl(Utils.getDataDbPath() + "sysconfig"), null, null, sqliteId());
        }
        createTables(factory, MAIN_TABLES);
        // Published only after its tables exist. A reader in mainFactory() that sees the factory
        // before mainKey is set calls initSysConfigDB, which then returns early.
        mainFactory = factory;
        mainKey = key;
    }

    /** The settings the main database is opened with (the password aside). */
    private static String settingsKey() {
        if (!"mysql".equals(getDatabaseType())) {
            // SQLite is keyed by the install path only.
            return "sqlite|" + Utils.getInstallPath();
        }
        SyncConfig config = SyncConfig.getInstance();
        // The password is not part of the key, so changing only syncdb_password does not reopen
        // the store.
        return "mysql|" + config.getConfigByKey("syncdb_host") + "|" + config.getConfigByKey("syncdb_port") + "|"
                + (StringUtils.isNotBlank(mysqlDatabaseName) ? mysqlDatabaseName : config.getConfigByKey("syncdb_name"))
                + "|" + config.getConfigByKey("syncdb_username");
    }

    /** SQLite mode: opens (creating if needed) the rule's own database and its tables. */
    public static void initRuleDatabase(String ruleId) {
        // Non-SQLite: the rule's tables are in the main database, created by initSysConfigDB.
        if (!"sqlite".equals(getDatabaseType())) {
            return;
        }
        // computeIfAbsent builds a rule's factory at most once under concurrent calls, with its
        // tables created before it enters the map. If building throws, no entry is stored and the
        // next call tries again.
        RULE_FACTORIES.computeIfAbsent(ruleId, id -> {
            File file = ruleDatabaseFile(id);
            file.getParentFile().mkdirs();
            SqlSessionFactory factory = buildFactory("org.sqlite.JDBC", sqliteUrl(file.getPath()), null, null, sqliteId());
            createTables(factory, RULE_TABLES);
            return factory;
        });
    }

    /** True if the rule's tables exist (in SQLite mode: its database file was created). */
    public static boolean ruleTableExists(String ruleId, String table) {
        // In SQLite mode a rule with neither a cached factory nor a database file is answered
        // false without opening a session. Opening one would create the file and its tables.
        if ("sqlite".equals(getDatabaseType()) && !RULE_FACTORIES.containsKey(ruleId)
                && !ruleDatabaseFile(ruleId).isFile()) {
            return false;
        }
        try (SqlSession session = openRuleSession(ruleId)) {
            return tableExists(session, table);
        }
    }

    /** SQLite mode: the rule's own database, data/db/rule/&lt;ruleId&gt;. */
    private static File ruleDatabaseFile(String ruleId) {
        // For rule r1 this is <data db path>rule/r1.
        return new File(Utils.getDataDbPath() + "rule", ruleId);
    }

    /** Creates the archive table of the year (archive_&lt;year&gt;) if missing. */
    public static void initArchiveDB(String year) {
        initYearTable("archive", year);
    }

    /** Creates the revert table of the year (revert_&lt;year&gt;) if missing. */
    public static void initRevertDB(String year) {
        initYearTable("revert", year);
    }

    private static void initYearTable(String kind, String year) {
        Map<String, Object> param = yearParam(year);
        try (SqlSession session = openSession()) {
            // Creates the year's table; sourceDate gets a row for the year only when its count is
            // 0, so an existing year is not added twice.
            session.update("Schema." + kind, param);
            if (session.<Integer>selectOne("Schema.sourceDateCount", param) == 0) {
                session.insert("Schema.insertSourceDate", param);
            }
        }
    }

    /** True if the table of the year (&lt;kind&gt;_&lt;year&gt;, kind "archive" or "revert") exists. */
    public static boolean yearTableExists(String kind, String year) {
        // Called only to validate: a malformed year throws before it is used in a table name.
        yearParam(year);
        try (SqlSession session = openSession()) {
            return tableExists(session, kind + "_" + year);
        }
    }

    /** A parameter map holding the year that names a table, checked to be four digits. */
    public static Map<String, Object> yearParam(String year) {
        // Null, or anything but exactly four ASCII digits (for example "24" or "2024a"), throws.
        if (year == null || !YEAR.matcher(year).matches()) {
            throw new IllegalArgumentException("invalid year: " + year);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("year", year);
        return param;
    }

    /** A parameter map holding the rule id. */
    public static Map<String, Object> ruleParam(String ruleId) {
        Map<String, Object> param = new HashMap<>();
        param.put("ruleId", ruleId);
        return param;
    }

    /** Auto-commit session on the main database. */
    public static SqlSession openSession() {
        return openSession(true);
    }

    /** Session on the main database; without auto-commit the caller commits. */
    public static SqlSession openSession(boolean autoCommit) {
        // Through mainFactory(), so a settings change reopens the store before the session opens.
        return mainFactory().openSession(autoCommit);
    }

    private static SqlSessionFactory mainFactory() {
        // The volatile is read once into a local, so the check and the return use the same
        // factory.
        SqlSessionFactory factory = mainFactory;
        // Null (never built, or reset) or stale settings: rebuild under the class lock, then read
        // again.
        if (factory == null || !settingsKey().equals(mainKey)) {
            initSysConfigDB();
            factory = mainFactory;
        }
        return factory;
    }

    /** Auto-commit session on the database that holds the rule's runs (its own one in SQLite mode). */
    public static SqlSession openRuleSession(String ruleId) {
        return ruleFactory(ruleId).openSession(true);
    }

    /** Batch session on the database that holds the rule's runs; the caller commits. */
    public static SqlSession openRuleBatchSession(String ruleId) {
        // BATCH queues statements until flush or commit; with auto-commit off, closing without
        // commit rolls back.
        return ruleFactory(ruleId).openSession(ExecutorType.BATCH, false);
    }

    /** The factory of the database that holds the rule's runs (its own one in SQLite mode). */
    private static SqlSessionFactory ruleFactory(String ruleId) {
        if (!"sqlite".equals(getDatabaseType())) {
            // MySQL: the rule's tables live in the main database.
            return mainFactory();
        }
        // Fills RULE_FACTORIES for the rule so the get below finds it.
        initRuleDatabase(ruleId);
        return RULE_FACTORIES.get(ruleId);
    }

    /** True if the table exists in the session's database. */
    public static boolean tableExists(SqlSession session, String table) {
        try {
            Connection conn = session.getConnection();
            // The table name is passed to getTables as a pattern, in which JDBC treats _ and % as
            // wildcards; any row means a match.
            try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, table, null)) {
                return rs.next();
            }
        } catch (SQLException e) {
            // Rethrown unchecked so callers need no SQLException handling.
            throw new IllegalStateException(e);
        }
    }

    private static void createTables(SqlSessionFactory factory, String[] tables) {
        try (SqlSession session = factory.openSession(true)) {
            for (String table : tables) {
                // Each Schema statement runs as an update in auto-commit, in array order.
                session.update("Schema." + table);
            }
        }
    }

    private static SqlSessionFactory buildMysqlFactory() {
        SyncConfig config = SyncConfig.getInstance();
        String host = config.getConfigByKey("syncdb_host");
        // A blank port falls back to 3306.
        String port = StringUtils.defaultIfBlank(config.getConfigByKey("syncdb_port"), "3306");
        String name = StringUtils.isNotBlank(mysqlDatabaseName) ? mysqlDatabaseName : config.getConfigByKey("syncdb_name");
        String user = config.getConfigByKey("syncdb_username");
        String password = decryptPassword(config.getConfigByKey("syncdb_password"));
        // The URL names no database, so the database can be created before any connection to it.
        String server = "jdbc:mariadb://" + host + ":" + port + "/";
        try {
            // Backticks in the name are doubled and the whole name is wrapped, so a`b becomes
            // `a``b`.
            createDatabase(server, user, password, "`" + name.replace("`", "``") + "`");
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open MySQL database " + name, e);
        }
        // MySQL's id column syntax fills ${idcol} in the shared mapper files.
        return buildFactory("org.mariadb.jdbc.Driver", server + name, user, password,
                "id BIGINT NOT NULL PRIMARY KEY AUTO_INCREMENT");
    }

    /** Creates the database (its name already quoted) on the server if missing; a failure is logged and thrown. */
    public static void createDatabase(String url, String user, String password, String quotedName) throws SQLException {
        // A one-off DriverManager connection outside any pool, closed by try-with-resources.
        try (Connection conn = DriverManager.getConnection(url, user, password);
             Statement st = conn.createStatement()) {
            st.executeUpdate("CREATE DATABASE IF NOT EXISTS " + quotedName);
        } catch (SQLException e) {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, MybatisUtil.class.getName()));
            throw e;
        }
    }

    /** A password from dtoreg.conf, AES at rest (an empty one stays empty); null when none is set. */
    public static String decryptPassword(String stored) {
        // Null stays null, so an unset password reaches the driver as null; the decrypted bytes
        // are read as UTF-8.
        return stored == null ? null : new String(AESTools.decryptAES256(stored), StandardCharsets.UTF_8);
    }

    private static String sqliteUrl(String path) {
        // SQLite waits up to 30000 ms on a locked database before failing as busy.
        return "jdbc:sqlite:" + path + "?busy_timeout=30000";
    }

    private static String sqliteId() {
        return "id INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    private static SqlSessionFactory buildFactory(String driver, String url, String user, String password, String idColumn) {
        Properties variables = new Properties();
        // One set of mapper statements serves both dialects; only ${idcol} differs.
        variables.setProperty("idcol", idColumn);
        return buildFactory(driver, url, user, password, variables);
    }

    /** Builds a factory over the shared mapper files with a pooled data source; variables fill ${} in them. */
    public static SqlSessionFactory buildFactory(String driver, String url, String user, String password, Properties variables) {
        try (Reader reader = Resources.getResourceAsReader(CONFIG)) {
            // The variables resolve ${} placeholders while the XML is parsed; the environment is
            // set below instead.
            Configuration configuration = new XMLConfigBuilder(reader, null, variables).parse();
            // Each factory gets its own pool; closeAll force-closes its connections.
            PooledDataSource dataSource = new PooledDataSource(driver, url, user, password);
            configuration.setEnvironment(new Environment("db", new JdbcTransactionFactory(), dataSource));
            return new DefaultSqlSessionFactory(configuration);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
