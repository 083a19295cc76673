/*
 * Static facade that turns application messages into log4j entries and, for errors and fatals,
 * into notification mails. Each level method takes the thread's current request context from
 * Instance.getCurrent(), prefixes the message through format, and picks a logger through
 * getLogger, which creates and attaches a file appender the first time a logger name is used. A
 * logger is global when no instance can be found and per instance otherwise, and with
 * checkSessions it can also be per session. Paths, layout, level and roll pattern come from the
 * shared static settings below, so setters should run before the first logger is created.
 */
package palio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContext;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;

import palio.config.PalioConfig;
import palio.pelements.PSession;
import palio.resources.PResources;

import torn.omea.utils.OmeaLogger;

/**
 * Holds only static state except the Properties kept by the constructor, so every caller in the
 * JVM shares the same log directory, defaults and mail settings.
 */
public class Logger {
    // Variables
    private static ServletContext context = null;
    /**
     * Layout used when no pattern is given: timestamp, level padded to five characters, logger
     * category, message, line break.
     */
    private static String defaultPattern = "%d{yyyy-MM-dd HH:mm:ss} %-5p %c - %m%n";
    /**
     * Null until getLogsDirectory first resolves it to the logs folder under the configured base
     * directory, or until setLogsDirectory sets it.
     */
    private static File logsDirectory = null;
    /**
     * DailyRollingFileAppender date pattern; the quoted dot becomes a literal separator between
     * the file name and the formatted date of a rolled file.
     */
    private static String logFileAppender = "'.'yyyy-MM-dd";
    /**
     * Applied by both setupLogger variants whenever the caller passes no level.
     */
    private static Level defaultLevel = Level.INFO;
    // Constants
    public static final String JPALIO_LOGGER_NAME = "jpalio";
    /**
     * The warn, error and fatal shortcuts without a logName write to these dedicated names, so
     * each severity lands in its own file.
     */
    public static final String JPALIO_WARN_LOGGER_NAME  = "jpalio.warn";
    public static final String JPALIO_ERROR_LOGGER_NAME = "jpalio.error";
    public static final String JPALIO_FATAL_LOGGER_NAME = "jpalio.fatal";
    // ERROR log mail config
    private static final String mailHost = "smtp.mailhost.example";
    /**
     * Defaults for the error mail; sendError replaces each of them with the instance's global
     * module values when those are non-empty.
     */
    private static final String mailLogin = "errors@mailhost.example";
    private static final String mailPassword = "PASSWORD_PLACEHOLDER";

    /**
     * Callers pass only the date format; the quoted dot prefix is added here, so passing
     * "yyyy-MM-dd" restores the initial value.
     */
    public static void setLogFileAppender(String appender) {
        logFileAppender = "'.'" + appender;
    }

    /**
     * Builds the context prefix; with no current request the result is just the message. Example:
     * session 5, user 7, page 3 and object 9 with code abc give "Session 5 | User 7 (name) | Page:
     * 3 Object: 9 (abc) -- message".
     */
    private static StringBuilder format(Current current, String message) {
        StringBuilder buf = new StringBuilder(1024);
        if (current != null) {
            Long sessionID = null;
            Long userID = null;
            Long pageID = null;
            Long objectID = null;
            String objectCode = null;
            String userName = null;
            PSession session = current.getSession();
            if (session != null) {
                sessionID = session.getID();
                userID = session.getUserID();
                // The user name is fetched only for a logged-in user, so anonymous sessions show
                // just the session part.
                if (userID != null) userName = session.getUserName();
            }
            pageID = current.getPageID();
            ObjectExecutionContext object = current.getObjectExecutionContext();
            // Both the context and its object are checked, so a context with no object adds no
            // Object segment.
            if (object != null && object.getObject() != null) {
                objectCode = object.getCode();
                objectID = object.getID();
            }
            if (sessionID != null) {
                buf.append("Session ").append(sessionID);
                if (userID != null) buf.append(" | User ").append(userID).append(" (").append(
                        userName).append(')');
                buf.append(" | ");
            }
            if (pageID != null) buf.append("Page: ").append(pageID).append(" ");
            if (objectID != null) buf.append("Object: ").append(objectID).
                    append(" (").append(objectCode).append(") ");
            // The separator is written whenever a context exists, even if no field above was
            // found, giving "-- message".
            buf.append("-- ");
        }
        return buf.append(message);
    }

    /**
     * Unlike warn, error and fatal, trace and debug pass the exception to log4j unchanged, so a
     * stack trace is always printed when one is given.
     */
    public static void trace(Instance instance, String logName, String message, Throwable exception, Boolean checkSessions) {
        Current current = Instance.getCurrent();
        getLogger(instance, current, logName, checkSessions).trace(format(current, message), exception);
    }

    public static void trace(Instance instance, String logName, String message, Throwable exception) {
        trace(instance, logName, message, exception, false);
    }

    public static void trace(Instance instance, String message) {
        trace(instance, JPALIO_LOGGER_NAME, message, null, false);
    }

    public static void trace(String message) {
        trace(null, JPALIO_LOGGER_NAME, message, null, false);
    }

    public static void trace(Instance instance, String message, Throwable exception) {
        trace(instance, JPALIO_LOGGER_NAME, message, exception, false);
    }

    public static void trace(String message, Throwable exception) {
        trace(null, JPALIO_LOGGER_NAME, message, exception, false);
    }

    public static void debug(Instance instance, String logName, String message, Throwable exception, Boolean checkSessions) {
        Current current = Instance.getCurrent();
        getLogger(instance, current, logName, checkSessions).debug(format(current, message), exception);
    }

    public static void debug(Instance instance, String logName, String message, Throwable exception) {
        debug(instance, logName, message, exception, false);
    }

    public static void debug(Instance instance, String message, Throwable exception) {
        debug(instance, JPALIO_LOGGER_NAME, message, exception, false);
    }

    public static void debug(Instance instance, String message) {
        debug(instance, JPALIO_LOGGER_NAME, message, null, false);
    }

    public static void debug(String message) {
        debug(null, JPALIO_LOGGER_NAME, message, null, false);
    }

    public static void debug(String message, Throwable exception) {
        debug(null, JPALIO_LOGGER_NAME, message, exception, false);
    }

    /**
     * With checkSessions and an active session the line is written twice: once to the plain named
     * logger and once to the per-session logger chosen by getLogger.
     */
    public static void info(Instance instance, String logName, String message, Boolean checkSessions) {
        Current current = Instance.getCurrent();
        PSession session = null;
        StringBuilder buf = format(current, message);
        if (current != null) {
            session = Instance.getCurrent().getSession();
        }
        // Passing false for the first write keeps the plain logger name, so the shared file still
        // gets every line.
        if (checkSessions && session != null) {
            getLogger(instance, current, logName, false).info(buf.toString());
        }
        getLogger(instance, current, logName, checkSessions).info(buf.toString());
    }

    public static void info(Instance instance, String logName, String message) {
        info(instance, logName, message, false);
    }

    public static void info(Instance instance, String message) {
        info(instance, JPALIO_LOGGER_NAME, message, false);
    }

    public static void info(String message) {
        info(null, JPALIO_LOGGER_NAME, message, false);
    }

    public static void warn(Instance instance, String logName, String message, Throwable ex, Boolean checkSessions) {
        Current current = Instance.getCurrent();
        PSession session = null;
        StringBuilder buf = format(current, message);
        // Must run before toString so that any exception text it appends is part of the logged
        // message.
        boolean printEx = printException(buf, ex);
        String error = buf.toString();
        if (current != null) {
            session = Instance.getCurrent().getSession();
        }
        if (checkSessions && session != null) {
            // The throwable reaches log4j only when printException left it out of the text, so the
            // same exception is never shown twice.
            getLogger(instance, current, logName, false).warn(error, printEx ? ex : null);
        }
        getLogger(instance, current, logName, checkSessions).warn(error, printEx ? ex : null);
    }

    public static void warn(Instance instance, String logName, String message, Throwable exception) {
        warn(instance, logName, message, exception, false);
    }

    public static void warn(Instance instance, String message, Throwable exception) {
        warn(instance, JPALIO_WARN_LOGGER_NAME, message, exception, false);
    }

    public static void warn(Instance instance, String message) {
        warn(instance, JPALIO_WARN_LOGGER_NAME, message, null, false);
    }

    public static void warn(String message) {
        warn(null, JPALIO_WARN_LOGGER_NAME, message, null, false);
    }

    /**
     * Routes to the three-argument warn, which uses the dedicated warn logger name.
     */
    public static void warn(String message, Throwable exception) {
        warn(null, message, exception);
    }

    /**
     * Always sends mail when the instance or global configuration allows it; use the six-argument
     * form with send false to only log.
     */
    public static void error(Instance instance, String logName, String message, Throwable ex, Boolean checkSessions) {
        error(instance, logName, message, ex, checkSessions, true);
    }

    public static void error(Instance instance, String logName, String message, Throwable ex, Boolean checkSessions, boolean send) {
        Current current = Instance.getCurrent();
        PSession session = null;
        StringBuilder buf = format(current, message);
        boolean printEx = printException(buf, ex);
        // The string is captured now, so the stack trace that sendError later appends to buf goes
        // only into the mail body, not into the log.
        String error = buf.toString();
        if (current != null) {
            session = Instance.getCurrent().getSession();
        }
        // Same double write as in info: the shared file plus the per-session file.
        if (checkSessions && session != null) {
            getLogger(instance, current, logName, false).error(error, printEx ? ex : null);
        }
        getLogger(instance, current, logName, checkSessions).error(error, printEx ? ex : null);
        if (send) {
            sendError(instance, current, message, buf, ex);
        }
    }

    /**
     * Default recipient list, used unless the global module supplies a comma-separated list.
     */
    private final static Object[] mailTo = new Object[] {"support@mailhost.example"};
    private final static Long mailPort = new Long(465);

    /**
     * Decides whether to mail, gathers SMTP settings and sends the formatted error with its stack
     * trace; every failure, including a bad port value, is caught and written to the errorSend
     * logger instead of reaching the caller.
     */
    private static void sendError(Instance instance, Current current, String message, StringBuilder error, Throwable ex) {
        boolean send = false;
        if (instance != null) {
            // 1 forces mailing, -1 disables it, 0 defers to the server-wide setting; any other
            // value leaves send false.
            switch (instance.getMailExceptions()) {
            case 1:
                send = true;
                break;
            case 0:
                send = PalioConfig.getMailExceptions();
                break;
            case -1:
                send = false;
                break;
            }
        } else send = PalioConfig.getMailExceptions();
        if (send) {
            try {
                String host = mailHost;
                Long port = mailPort;
                String login = mailLogin;
                String password = mailPassword;
                Object[] to = mailTo;
                Object[] cc = null;
                Object[] bcc = null;
                if (instance != null) {
                    palio.modules.Global global = (palio.modules.Global)instance.
                            getModule("global");
                    if (global != null) {
                        String _host = global.get("__mailExceptionsHost");
                        if (_host != null && _host.length() > 0) host = _host;
                        String _port = global.get("__mailExceptionsPort");
                        // A non-numeric value throws NumberFormatException here, which the catch
                        // below turns into an errorSend log entry and no mail.
                        if (_port != null && _port.length() > 0) port = Long.valueOf(_port);
                        String _login = global.get("__mailExceptionsLogin");
                        if (_login != null && _login.length() > 0) login = _login;
                        String _password = global.get("__mailExceptionsPassword");
                        if (_password != null && _password.length() > 0) password = _password;
                        String _to = global.get("__mailExceptionsTo");
                        if (_to != null && _to.length() > 0) to = palio.modules.Text.split(_to, ",");
                        String _cc = global.get("__mailExceptionsCC");
                        if (_cc != null && _cc.length() > 0) cc = palio.modules.Text.split(_cc, ",");
                        String _bcc = global.get("__mailExceptionsBCC");
                        if (_bcc != null && _bcc.length() > 0) bcc = palio.modules.Text.split(_bcc, ",");
                        
                    }
                }
                StringBuilder subject = new StringBuilder(256);
                // Subject reads "Error: server - instance - exception", with each later part
                // present only when available.
                subject.append("Error: ").append(palio.PalioServer.serverName);
                if (instance != null) {
                    subject.append(" - ").append(instance.getName());
                }
                if (ex != null) {
                    subject.append(" - ").append(ex.toString());
                    StringWriter buf = new StringWriter(512);
                    PrintWriter pw = new PrintWriter(buf); 
                    ex.printStackTrace(pw);
                    // The stack trace is appended to the caller's buffer, so the mail body holds
                    // the prefix, the message, any printException text and then the full trace.
                    error.append('\n').append(buf.toString());
                    buf.close();
                    pw.close();
                }
                // The login also serves as the sender address.
                palio.modules.Email.sendMessageSSL(host, login, password, login, to, cc, bcc, subject.toString(), error.toString(), null, "plain", null, port);
            } catch(Throwable e) {
                getLogger(instance, current, "errorSend", false).error("", e);
            }
        }
    }

    /**
     * Returns whether the caller should hand the throwable to log4j. PalioException and
     * SQLException are reduced to their toString text on a new line and return false, so log4j
     * prints no trace; a PalioException with code 10 or 12 adds nothing at all. Null and other
     * exceptions return true.
     */
    private static boolean printException(StringBuilder message, Throwable ex) {
        if (ex != null) {
            if (ex instanceof PalioException) {
                int code = ((PalioException)ex).getCode();
                if (code != 10 && code != 12) {
                    message.append('\n').append(ex.toString());
                }
                return false;
            }
            else if (ex instanceof SQLException) {
                message.append('\n').append(ex.toString());
                return false;
            }
        }
        return true;
    }

    public static void error(Instance instance, String logName, String message, Throwable exception) {
        error(instance, logName, message, exception, false);
    }

    public static void error(Instance instance, String message, Throwable exception) {
        error(instance, JPALIO_ERROR_LOGGER_NAME, message, exception, false);
    }

    public static void error(Instance instance, String message, Boolean checkSessions) {
        error(instance, JPALIO_ERROR_LOGGER_NAME, message, null, checkSessions);
    }

    public static void error(Instance instance, String message) {
        error(instance, JPALIO_ERROR_LOGGER_NAME, message, null, false);
    }

    public static void error(String message) {
        error(null, JPALIO_ERROR_LOGGER_NAME, message, null, false);
    }

    public static void error(String message, Throwable exception) {
        error(null, JPALIO_ERROR_LOGGER_NAME, message, exception, false);
    }

    public static void fatal(Instance instance, String logName, String message, Throwable ex, Boolean checkSessions) {
        Current current = Instance.getCurrent();
        PSession session = null;
        StringBuilder buf = format(current, message);
        boolean printEx = printException(buf, ex);
        String error = buf.toString();
        if (current != null) {
            session = Instance.getCurrent().getSession();
        }
        // Same double write as in info and warn; fatal always tries sendError afterwards.
        if (checkSessions && session != null) {
            getLogger(instance, current, logName, false).fatal(error, printEx ? ex : null);
        }
        getLogger(instance, current, logName, checkSessions).fatal(error, printEx ? ex : null);
        sendError(instance, current, message, buf, ex);
    }

    public static void fatal(Instance instance, String message, Throwable exception) {
        fatal(instance, JPALIO_FATAL_LOGGER_NAME, message, exception, false);
    }

    public static void fatal(Instance instance, String message, Boolean checkSessions) {
        fatal(instance, JPALIO_FATAL_LOGGER_NAME, message, null, checkSessions);
    }

    public static void fatal(Instance instance, String message) {
        fatal(instance, JPALIO_FATAL_LOGGER_NAME, message, null, false);
    }

    public static void fatal(String message) {
        fatal(null, JPALIO_FATAL_LOGGER_NAME, message, null, false);
    }

    public static void fatal(String message, Throwable exception) {
        fatal(null, JPALIO_FATAL_LOGGER_NAME, message, exception, false);
    }

    @Deprecated
    public static void log(String message) {
        Logger.info(message);
    }

    @Deprecated
    public static void logError(String message) {
        Logger.error(message);
    }

    @Deprecated
    public static void log(String message, Throwable exception) {
        Logger.error(message, exception);
    }

    public static org.apache.log4j.Logger getLogger(String name) {
        return getLogger(null, Instance.getCurrent(), name, false);
    }

    public static org.apache.log4j.Logger getLogger(Instance instance, String name, boolean checkSession) {
        return getLogger(instance, Instance.getCurrent(), name, checkSession);
    }

    /**
     * Resolves the instance from the current context when none is given. Without an instance the
     * logger is "global.name", writing to logs/name.log. With one it is "instance.name" under
     * logs/instance, or, with checkSession and a session, a session logger such as "s42_u7" for
     * session 42 and user 7.
     */
    public static org.apache.log4j.Logger getLogger(Instance instance, Current current, String name, boolean checkSession) {
        if (name == null) name = JPALIO_LOGGER_NAME;
        try {
            if (instance == null) instance = current == null ? null : current.getInstance();
            org.apache.log4j.Logger logger;
            if (instance == null) {
                // LogManager returns the same logger for the same name, so an appender-free logger
                // is set up exactly when its name is first used.
                logger = LogManager.getLogger("global." + name);
                Enumeration appenders = logger.getAllAppenders();
                if (!appenders.hasMoreElements()) {
                    getLogsDirectory().mkdirs();
                    StringBuilder pathBuf = new StringBuilder(256);
                    pathBuf.append(getLogsDirectory().getPath()).append(File.separator).append(name).append(".log");
                    setupLogger(logger, checkFile(pathBuf), null, null, null, true);
                }
                return logger;
            }
            PSession session = null;
            if (current == null) {
                // Without a request context the instance may already hold a logger for this name;
                // only when it returns null is a log4j logger created below.
                logger = instance.getLogger(name);
                if (logger != null) return logger;
            } else {
                session = current.getSession();
                if (checkSession && session != null) {
                    StringBuilder buf = new StringBuilder(32);
                    buf.append("s").append(session.getID());
                    Long userID = session.getUserID();
                    if (userID != null) {
                        buf.append("_").append("u").append(userID);
                    }
                    name = buf.toString();
                }
            }
            logger = org.apache.log4j.Logger.getLogger(instance.getName() + '.' + name);
            // Locking the logger makes the appender check and setupLogger a single step, so two
            // threads asking for a new name do not both attach an appender.
            synchronized (logger) {
                Enumeration appenders = logger.getAllAppenders();
                if (!appenders.hasMoreElements()) {
                    StringBuilder pathBuf = new StringBuilder(256);
                    pathBuf.append(getLogsDirectory().getPath()).append(File.separator).append(instance.getName());
                    // Session logs go under sessions, then the connector name when present, and
                    // use a plain FileWriter without rolling; FileWriter opened this way truncates
                    // an existing file.
                    if (session != null && checkSession) {
                        pathBuf.append(File.separator).append("sessions");
                        String connector = session.getConnectorName();
                        if (connector != null) pathBuf.append(File.separator).append(connector);
                        new File(pathBuf.toString()).mkdirs();
                        pathBuf.append(File.separator).append(name).append(".log");
                        File logFile = new File(pathBuf.toString());
                        if (!logFile.exists()) logFile.createNewFile();
                        FileWriter writer = new FileWriter(logFile);
                        setupLogger(logger, writer, null, null, true);
                    } else {
                        // Only the sqlConnector log rolls hourly; every other instance log uses
                        // the shared daily pattern.
                        String roller = name.equals("sqlConnector") ? "'.'yyyy-MM-dd-HH" : null;
                        new File(pathBuf.toString()).mkdirs();
                        pathBuf.append(File.separator).append(name).append(".log");
                        setupLogger(logger, checkFile(pathBuf), null, roller, null, true);
                    }
                }
            }
            return logger;
        } catch (IOException e) {
            String res = PResources.get("Palio.Error.CannotCreateLogFile");
            System.out.println(res);
            e.printStackTrace();
            context.log(res, e);
            return org.apache.log4j.Logger.getRootLogger();
        }
    }

    /**
     * Creates an empty file if missing so that the appender opens an existing path; the directory
     * must already exist.
     */
    private final static String checkFile(StringBuilder pathBuf) throws IOException {
        String path = pathBuf.toString();
        File logFile = new File(path);
        if (!logFile.exists()) logFile.createNewFile();
        return path;
    }

    public static org.apache.log4j.Logger getLogger(Instance instance, String name) {
        return getLogger(instance, name, false);
    }

    /**
     * Builds a logger for explicit settings; when dir is null the directory is logs/instanceName,
     * and inside it the file is named after the instance. Existing appenders mean earlier settings
     * stay and the arguments are ignored.
     */
    public static org.apache.log4j.Logger createLogger(String instanceName, String loggerName, String dir,
            String level, String appender, String pattern, boolean additivity) {
        try {
            org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(instanceName + '.' + loggerName);
            Enumeration appenders = logger.getAllAppenders();
            if (!appenders.hasMoreElements()) {
            	StringBuilder path = new StringBuilder(256);
            	if (dir == null) {
					path.append(getLogsDirectory().getPath()).append(File.separator).append(instanceName);
            	} else path.append(dir);
                new File(path.toString()).mkdirs();
                path.append(File.separator).append(instanceName);
                setupLogger(logger, path.toString(), level, appender, pattern, additivity);
            }
            // This confirmation shows only if the logger's level allows DEBUG.
            logger.debug("Logger " + instanceName + '.' + loggerName + " [OK]");
            return logger;
        } catch (IOException e) {
            String res = PResources.get("Palio.Error.CannotCreateLogFile");
            System.out.println(res);
            e.printStackTrace();
            context.log(res, e);
            return org.apache.log4j.Logger.getRootLogger();
        }
    }

    private static void setupLogger(org.apache.log4j.Logger logger, FileWriter writer,
            String level, String pattern, boolean additivity) throws IOException {
        logger.setAdditivity(additivity);
        // log4j's Level.toLevel falls back to DEBUG for a string it cannot parse.
        logger.setLevel(level != null ? Level.toLevel(level) : defaultLevel);
        WriterAppender appender = new WriterAppender(new PatternLayout(
                pattern = pattern != null ? pattern : defaultPattern), writer);
        // The name prefix tells writer appenders apart from the daily ones created by the other
        // overload.
        appender.setName("static-" + logger.getName());
        logger.addAppender(appender);
    }

    private static void setupLogger(org.apache.log4j.Logger logger, String file, String level,
            String appender, String pattern, boolean additivity) throws IOException {
        logger.setAdditivity(additivity);
        logger.setLevel(level != null ? Level.toLevel(level) : defaultLevel);
        appender = appender != null ? appender : logFileAppender;
        pattern = pattern != null ? pattern : defaultPattern;
        // The appender opens the file and rolls it when the date pattern's period changes, e.g.
        // daily for the default pattern.
        DailyRollingFileAppender daily = new DailyRollingFileAppender(new PatternLayout(pattern), file, appender);
        daily.setName("daily-" + logger.getName());
        logger.addAppender(daily);
    }

    @Deprecated
    public static org.apache.log4j.Logger getPalioLogger() {
        return getLogger(null, JPALIO_LOGGER_NAME);
    }

    @Deprecated
    public static org.apache.log4j.Logger getPalioLogger(Instance instance) {
        return getLogger(instance, JPALIO_LOGGER_NAME);
    }

    public static String getDefaultPattern() {
        return defaultPattern;
    }

    public static void setDefaultPattern(String defaultPattern) {
        Logger.defaultPattern = defaultPattern;
    }

    public static File getLogsDirectory() {
        // Resolved lazily so that PalioConfig is read only after it is loaded; a later
        // setLogsDirectory still takes effect for loggers created after it.
        if (logsDirectory == null) logsDirectory = new File(PalioConfig.getBaseDir(), "logs");
        return logsDirectory;
    }

    public static void setLogsDirectory(File logsDirectory) {
        Logger.logsDirectory = logsDirectory;
    }

    public static void setDefaultLevel(String defaultLevel) {
        Logger.defaultLevel = Level.toLevel(defaultLevel);
    }

    public static void setContext(ServletContext context) {
        Logger.context = context;
    }

    public static void memoryLog() {
        StringBuilder buf = new StringBuilder(256);
        getRuntimeInfo(buf);
        Logger.info(buf.toString());
    }

    /**
     * Logs one line with figures before and after a garbage collection request, making freed
     * memory visible.
     */
    public static void memoryLogGC() {
        StringBuilder buf = new StringBuilder(256);
        getRuntimeInfo(buf);
        System.gc();
        buf.append(" -> GC -> ");
        getRuntimeInfo(buf);
        Logger.info(buf.toString());
    }

    /**
     * Each figure is bytes divided by 1048576 with truncation, so 3,500,000 free bytes shows as 3;
     * each read has its own guard and writes '?' on failure so the other figures still appear.
     */
    public static void getRuntimeInfo(StringBuilder info) {
        info.append("memory info MB (free/total/max): ");
        try {
            info.append(Runtime.getRuntime().freeMemory() / (1024*1024));
        } catch (Throwable e) { info.append('?'); }
        info.append("/");
        try {
            info.append(Runtime.getRuntime().totalMemory() / (1024*1024));
        } catch (Throwable e) { info.append('?'); }
        info.append("/");
        try {
            info.append(Runtime.getRuntime().maxMemory() / (1024*1024));
        } catch(Throwable e) { info.append('?'); }
        info.append(", ");
        info.append("threads count: ").append(Thread.activeCount());
    }

    //Designer related start
    public static java.util.logging.Logger getDesignerLogger() {
        return java.util.logging.Logger.getLogger("palio");
    }

    /**
     * Sends both java.util.logging loggers to one FileHandler whose %g is replaced by the
     * handler's generation number; turning off parent handlers keeps their records out of the root
     * handlers.
     */
    public static void startExternalLoggers() {
        try {
            Logger.getLogsDirectory().mkdirs();
            FileHandler handler = new FileHandler(Logger.getLogsDirectory() + File.separator + "designer%g.log");
            handler.setFormatter(new SimpleFormatter());
            java.util.logging.Logger logger = OmeaLogger.getLogger("torn.omea");
            logger.setUseParentHandlers(false);
            logger.setLevel(java.util.logging.Level.ALL);
            logger.addHandler(handler);
            logger = getDesignerLogger();
            logger.setUseParentHandlers(false);
            logger.setLevel(java.util.logging.Level.ALL);
            logger.addHandler(handler);
        } catch (IOException e) {
            String res = PResources.get("Palio.Error.CannotCreateLogFile");
            System.out.println(res);
            e.printStackTrace();
            context.log(res, e);
        }
    }
    //Designer related end

    private final Properties loggersConfig;

    public Logger(Properties loggersConfig) {
        this.loggersConfig = loggersConfig;
    }
}
