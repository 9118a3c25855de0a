/*
 * init() opens a SQLite connection and makes sure the table exists. It then attaches a new
 * SqliteAppender to the RPC service loggers in the running Log4j configuration. Last, it stops the
 * appender it replaced, which closes that appender's connection. Each appender owns its connection
 * and writes one row per event, so calling init() again swaps the database connection instead of
 * adding a second writer.
 */
package com.i2.util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Operation log: the RPC services' log lines (each call is logged as "rpc=..., params=..." with secrets masked)
 * are also kept in the SQLite database data/db/dtolog, table dto_log. {@link #init()} (re)opens it; it is
 * called at start-up and after registration.
 */
public final class DtoSqliteLogger
{
    private static final Logger logger = LogManager.getLogger(DtoSqliteLogger.class.getName());

    private static final String APPENDER_NAME = "DtoSqliteLogger";

    /** The loggers whose lines make up the operation log: the v1 and v2 RPC services. */
    private static final String[] LOGGERS = {"com.i2.dto.jsonrpc", "com.i2.dtov2.jsonrpc"};

    private DtoSqliteLogger()
    {
    }

    public static synchronized void init()
    {
        try
        {
            File dbDir = new File(Utils.getDataDbPath());
            // SQLite cannot create the file without its directory, so init() gives up here and any
            // existing appender stays in place.
            if (!Utils.createDir(dbDir))
            {
                logger.error("can not create " + dbDir.getPath());
                return;
            }
            Connection connection = DriverManager.getConnection("jdbc:sqlite:" + Utils.getDataDbPath() + "dtolog");
            try (Statement statement = connection.createStatement())
            {
                // The table is created once and then kept, so rows from earlier runs remain.
                statement.execute("CREATE TABLE IF NOT EXISTS dto_log (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "log_time INTEGER NOT NULL, level TEXT, logger TEXT, message TEXT)");
            }
            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            Configuration config = context.getConfiguration();
            SqliteAppender appender = new SqliteAppender(connection);
            // Started before it is attached, so no event reaches an appender that is not running.
            appender.start();
            for (String name : LOGGERS)
            {
                LoggerConfig loggerConfig = config.getLoggerConfig(name);
                // getLoggerConfig() falls back to the nearest parent when the name has no config
                // of its own. A new additive config is then added, so service lines still reach
                // the parent's appenders too.
                if (!loggerConfig.getName().equals(name))
                {
                    loggerConfig = new LoggerConfig(name, null, true);
                    config.addLogger(name, loggerConfig);
                }
                // Removing by name first keeps a repeated init() from attaching two appenders to
                // one logger.
                loggerConfig.removeAppender(APPENDER_NAME);
                loggerConfig.addAppender(appender, Level.INFO, null);
            }
            // The old appender is taken out of the configuration but stopped only after
            // updateLoggers(), so loggers switch to the new connection before the old one closes.
            Appender old = config.getAppenders().get(APPENDER_NAME);
            config.getAppenders().remove(APPENDER_NAME);
            config.addAppender(appender);
            context.updateLoggers();
            if (old != null)
            {
                old.stop();
            }
        }
        catch (SQLException e)
        {
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, DtoSqliteLogger.class.getName()));
        }
    }

    private static final class SqliteAppender extends AbstractAppender
    {
        private final Connection connection;

        private SqliteAppender(Connection connection)
        {
            // The final true makes the appender swallow its errors, so a failed insert never
            // breaks the logging call; error() reports to Log4j's status logger.
            super(APPENDER_NAME, null, null, true, Property.EMPTY_ARRAY);
            this.connection = connection;
        }

        @Override
        public synchronized void append(LogEvent event)
        {
            try (PreparedStatement ps = connection.prepareStatement(
                    "INSERT INTO dto_log (log_time, level, logger, message) VALUES (?, ?, ?, ?)"))
            {
                ps.setLong(1, event.getTimeMillis());
                ps.setString(2, event.getLevel().name());
                ps.setString(3, event.getLoggerName());
                ps.setString(4, event.getMessage().getFormattedMessage());
                ps.executeUpdate();
            }
            catch (SQLException e)
            {
                error("operation log write failed", event, e);
            }
        }

        @Override
        public synchronized void stop()
        {
            super.stop();
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                error("operation log close failed", null, e);
            }
        }
    }
}
