/*
 * Provides the shared JDBC logic for pooled SQL connectors: opening and preparing connections,
 * running reads, writes, batches, stored calls and LOB updates, and turning result rows into Java
 * values. Most public calls borrow a connection with getConnection, build a Statement or
 * PreparedStatement, pass the ResultSet to one of the executeQuery variants, and release the
 * connection in a finally block through finishRead or putConnection. Most calls also retry once
 * after a failure, on the connection that reconnect returns. Column types come either from caller
 * hints in outTypeParams or from result set metadata, and for most types the metadata choice from
 * the first row is reused for later rows. The enableScroll flag is shared by all calls, and once
 * it is cleared, paging falls back to skipping rows with next().
 */
package palio.connectors;

import groovy.lang.Closure;

import java.io.ByteArrayInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ObjectExecutionContext;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.connectors.schema.SQLBatch;
import palio.modules.Palio;
import palio.util.AttackDetection;

/**
 * Abstract base whose subclasses adjust driver-specific steps through protected hooks such as
 * newConnectionInit, setFetchSize, writeBlob and writeClob, and through fields such as driver.
 * Most public read and write methods are final, so their pooling, retry and logging flow is the
 * same in every subclass.
 */
public abstract class SQLConnector extends PooledConnector implements SQLConnectableExt {


    /**
     * Read-only map from connector type code to display name, returned by getConnectorTypes; a
     * code with no entry looks up as null.
     */
    private static final Map<Integer, String> ConnectorTypes;
    /**
     * Read-only map from the java.sql.Connection isolation constants to display names.
     */
    private static final Map<Integer, String> IsolationLeves;

    /**
     * Row shapes for the private read: RESULT_Normal gives each row as an Object[] in column
     * order, and RESULT_HashMap gives a HashMap keyed by column label.
     */
    private static final int RESULT_Normal   = 0;
    private static final int RESULT_HashMap  = 1;

    static {
        // Both maps are filled once here and then wrapped unmodifiable, so a caller of
        // getConnectorTypes can't change the shared map.
        final Map<Integer, String> connectorTypeMap = new HashMap<>(17);
        connectorTypeMap.put(-1, "PALIO");
        connectorTypeMap.put(0, "GENERIC");
        connectorTypeMap.put(1, "ORACLE");
        connectorTypeMap.put(3, "POSTGRESQL");
        connectorTypeMap.put(4, "MSSQL");
        connectorTypeMap.put(5, "HSQL");
        connectorTypeMap.put(6, "HIBERNATE");
        connectorTypeMap.put(7, "DB2");
        connectorTypeMap.put(8, "SYBASE");
        connectorTypeMap.put(9, "MYSQL");
        connectorTypeMap.put(11, "UCanAccess");

        ConnectorTypes = Collections.unmodifiableMap(connectorTypeMap);

        final Map<Integer, String> isolationLevelMap = new HashMap<>(17);
        isolationLevelMap.put(Connection.TRANSACTION_NONE, "NONE");
        isolationLevelMap.put(Connection.TRANSACTION_READ_COMMITTED, "READ_COMMITED");
        isolationLevelMap.put(Connection.TRANSACTION_READ_UNCOMMITTED, "READ_UNCOMMITTED");
        isolationLevelMap.put(Connection.TRANSACTION_REPEATABLE_READ, "REPEATABLE_READ");
        isolationLevelMap.put(Connection.TRANSACTION_SERIALIZABLE, "SERIALIZABLE");

        IsolationLeves = Collections.unmodifiableMap(isolationLevelMap);
    }

    public static Map<Integer, String> getConnectorTypes() {
        return ConnectorTypes;
    }


    /**
     * Per-thread handles on the result set and its metadata while a PalioCode or Closure read is
     * iterating, so code run for a row can reach them through getResultSet and
     * getResultSetMetaData. The executeQuery variants remove them in finally, so outside an
     * iteration both getters return null.
     */
    protected final ThreadLocal<ResultSet> localResultSet = new ThreadLocal<>();
    protected final ThreadLocal<ResultSetMetaData> localResultSetMetaData = new ThreadLocal<>();

    /**
     * Case rule that getColumns applies to column labels when rows are built as maps.
     */
    protected enum Chars { none, upper, lower }

    /**
     * When non-null, newConnection connects through this driver directly; otherwise it asks
     * DriverManager. info() reads its class name and version.
     */
    protected Driver driver;

    /**
     * initSQL runs on every new connection until its first failure clears it; refreshSQL is run by
     * refreshConnection whenever it is not null.
     */
    protected String initSQL;
    protected String refreshSQL;
    /**
     * Starts true and is only ever set to false, for the whole connector, the first time the
     * driver refuses a scrollable statement. Every paging routine ANDs its own scroll request with
     * it, so after that all calls page forward-only with next().
     */
    protected boolean enableScroll = true;
    protected Date actionStart;

    protected int preparedStatementCacheSize;
    protected Chars columnLabelingOverride;
    /**
     * When true, NUMERIC and DECIMAL columns that match the unscaled metadata pattern in
     * resolveDataValue come back as Long instead of BigDecimal.
     */
    protected boolean unscaledAsLong;
    /**
     * When true, newConnection sets READ_UNCOMMITTED isolation on each new connection.
     */
    protected boolean readUncommitted;

    /**
     * Reads the tuning options after super(...) has run. Pool limits that are still zero get fixed
     * defaults here, so a zero limit is never kept. preparedStatementCacheSize becomes -1 when
     * getIntParam finds no value.
     */
    public SQLConnector(String url, Properties properties) {
        super(url, properties);

        if (maxInactivity == 0)
            maxInactivity = 1800000;
        if (maxLifeTime == 0)
            maxLifeTime = 43200000;
        if (maxUseCount == 0)
            maxUseCount = 100000;

        // A missing property gives false, and so does any value other than a case-insensitive
        // "true", because Boolean.parseBoolean is used.
        final String isolation = this.properties.getProperty("readUncommitted");
        if (isolation != null)
            readUncommitted = Boolean.parseBoolean(isolation);
        else readUncommitted = false;

        initSQL = this.properties.getProperty("initSQL");
        refreshSQL = this.properties.getProperty("refreshSQL");

        // Only the exact lowercase strings "upper" and "lower" are recognised; "UPPER", null or
        // anything else leaves labels as the driver reports them.
        final String columnLabelingOverrideString = this.properties.getProperty("columnLabelingOverride");
        if ("upper".equals(columnLabelingOverrideString))
            columnLabelingOverride = Chars.upper;
        else if ("lower".equals(columnLabelingOverrideString))
            columnLabelingOverride = Chars.lower;
        else
            columnLabelingOverride = Chars.none;

        // Unlike readUncommitted, this option defaults to true when the property is absent.
        final String asLong = properties.getProperty("UnscaledAsLong");
        if (asLong != null)
            unscaledAsLong = Boolean.parseBoolean(asLong);
        else
            unscaledAsLong = true;

        preparedStatementCacheSize = getIntParam("preparedStatementCacheSize", -1);
    }


    /**
     * Replaces the configuration left by super.init() with one that keeps its log name and its
     * read, write and execute trace flags but uses the sqlConnector log names. It must run after
     * super.init() because it reads that configuration.
     */
    @Override
    public void init() throws PalioException {
        super.init();
        sharedConfiguration = new ConnectorLogConfiguration(sharedConfiguration.getNameForLog(), "sqlConnector", "sqlConnector.error", sharedConfiguration.isTraceRead(), sharedConfiguration.isTraceWrite(), sharedConfiguration.isTraceExecute());
    }


    public void debugInit() {
        actionStart = new Date();
    }


    /**
     * Appends one timing record for a finished SQL call to the current request's sqlDebug list. It
     * returns without recording when there is no current request or the request has no such list.
     * The record is an Object[] of option, start offset, duration, query, params, start, count,
     * resultCount, page code and object code.
     */
    public static void debugSave(String query, Object[] params, long start, long count, int resultCount, long startTime, String option) {
        final Current current = Instance.getCurrent();
        if (current == null)
            return;

        final LinkedList sqlDebug = current.getSqlDebug();
        if (sqlDebug == null)
            return;

        String pageCode = null;
        String objectCode = null;

        // The page code is looked up only when the request has a page ID; without one the record
        // holds null there.
        final Long pageID = current.getPageID();
        if (pageID != null)
            pageCode = current.getPageCode();

        final ObjectExecutionContext object = current.getObjectExecutionContext();
        if (object != null)
            objectCode = object.getCode();

        // timeFromStartMs is when the query began, measured from the request start. With the
        // request started at 1000, the query begun at 1200 and now at 1250, timeMs is 50 and
        // timeFromStartMs is 250 - 50 = 200.
        Long timeMs = System.currentTimeMillis() - startTime;
        Long timeFromStartMs = ((System.currentTimeMillis() - Instance.getCurrent().getStartTime().getTime()) - timeMs);
        sqlDebug.add(new Object[]{option, timeFromStartMs, timeMs, query, params, start, count, resultCount, pageCode, objectCode});
    }


    /**
     * Emulates a sequence by reading max(ID)+1 from a table. The name loses a trailing "_S", so
     * "ORDERS_S" queries table ORDERS. An empty table makes max(ID) null, and the result is then
     * 1. A null name returns null without running a query.
     */
    @Override
    public Long getSequence(String sequenceName) throws PalioException {
        if (sequenceName == null)
            return null;
        if (sequenceName.endsWith("_S"))
            sequenceName = sequenceName.substring(0, sequenceName.length() - 2);
        final Long id = (Long) readLine("select max(ID)+1 from " + sequenceName, null, new Object[]{Long.class})[0];
        return (id != null) ? id : 1;
    }


    /**
     * Turns caller type hints into classes position by position. A Class is kept and a recognised
     * name such as "Long" or "CLOB" maps to its class. Null or any unrecognised string leaves a
     * null entry, which later makes getRowFromRSet resolve that column from metadata. "Date" maps
     * to java.util.Date, and both "CLOB"/"Clob" and "BLOB"/"Blob" are accepted.
     */
    public static Class[] convertToClasses(Object[] classNames) {
        final int size = classNames.length;
        final Class[] classes = new Class[size];
        for (int i = 0; i < size; i++) {
            final Object outTypeParam = classNames[i];
            if (outTypeParam == null)
                classes[i] = null;
            else if (outTypeParam instanceof Class)
                classes[i] = (Class) outTypeParam;
            else if ("String".equals(outTypeParam)) classes[i] = String.class;
            else if ("Long".equals(outTypeParam)) classes[i] = Long.class;
            else if ("BigDecimal".equals(outTypeParam)) classes[i] = BigDecimal.class;
            else if ("Date".equals(outTypeParam)) classes[i] = Date.class;
            else if ("Integer".equals(outTypeParam)) classes[i] = Integer.class;
            else if ("Double".equals(outTypeParam)) classes[i] = Double.class;
            else if ("Float".equals(outTypeParam)) classes[i] = Float.class;
            else if ("Boolean".equals(outTypeParam)) classes[i] = Boolean.class;
            else if ("Timestamp".equals(outTypeParam)) classes[i] = Timestamp.class;
            else if ("CLOB".equals(outTypeParam)) classes[i] = Clob.class;
            else if ("Clob".equals(outTypeParam)) classes[i] = Clob.class;
            else if ("BLOB".equals(outTypeParam)) classes[i] = Blob.class;
            else if ("Blob".equals(outTypeParam)) classes[i] = Blob.class;
            else if ("byte[]".equals(outTypeParam)) classes[i] = byte[].class;
        }
        return classes;
    }


    /**
     * A positive scale uses the ResultSet overload that takes a scale; zero or a negative scale
     * takes the driver's own BigDecimal.
     */
    protected static BigDecimal getBigDecimal(ResultSet rSet, int column, int scale) throws SQLException {
        if (scale > 0)
            return rSet.getBigDecimal(column, scale);
        return rSet.getBigDecimal(column);
    }


    /**
     * Chooses a Java value for a column that has no caller-given type, from the JDBC type,
     * precision and scale in the metadata. For most types it also writes the chosen class into
     * outTypeParams[indx]. Because executeQuery reuses that array for every row, later rows then
     * take the fixed getter in getOutTypeFromRSet instead of coming back here. CHAR/VARCHAR,
     * BOOLEAN and unlisted types leave the slot null and are resolved again on each row. indx is
     * 0-based and column is 1-based.
     */
    protected Object resolveDataValue(Class[] outTypeParams, int indx, ResultSet rSet, int column, boolean debug) throws SQLException {
        final ResultSetMetaData metaData = rSet.getMetaData();
        final int dataType = metaData.getColumnType(column);
        final int precision = metaData.getPrecision(column);
        final int scale = metaData.getScale(column);
        switch (dataType) {
            case Types.INTEGER:
            case Types.TINYINT:
            case Types.SMALLINT:
                // With debug on, position indx of the __DebugSQLTypes parameter receives the
                // chosen label, the JDBC type code, the type name, the precision and the scale, so
                // each column's resolution can be inspected.
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Integer", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Integer.class;
                int valInt = rSet.getInt(column);
                // getInt returns 0 for SQL NULL, so wasNull decides between null and the boxed
                // value; the Long, Float, Double and Boolean branches use the same check.
                return rSet.wasNull() ? null : valInt;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"String", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                return rSet.getString(column);
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Two metadata patterns count as an unscaled number: scale 0 with precision 38, or
                // precision 0 with scale -127. These become Long when unscaledAsLong is set and
                // BigDecimal otherwise. Any other number with scale <= 0 and precision <= 19
                // becomes Long, e.g. NUMERIC(10,0). The rest stay BigDecimal, e.g. NUMERIC(12,2)
                // or NUMERIC(25,0).
                if ((scale == 0 && precision == 38) || (precision == 0 && scale == -127))
                    if (unscaledAsLong) {
                        if (debug)
                            Palio.setParam("__DebugSQLTypes", new Object[]{"Long1", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                        outTypeParams[indx] = Long.class;
                        final long valLong = rSet.getLong(column);
                        return rSet.wasNull() ? null : valLong;
                    }
                    else {
                        if (debug)
                            Palio.setParam("__DebugSQLTypes", new Object[]{"BigDecimal1", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                        outTypeParams[indx] = BigDecimal.class;
                        return getBigDecimal(rSet, column, scale);
                    }
                else if (scale <= 0 && precision <= 19) {
                    if (debug)
                        Palio.setParam("__DebugSQLTypes", new Object[]{"Long2", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                    outTypeParams[indx] = Long.class;
                    final long valLong = rSet.getLong(column);
                    return rSet.wasNull() ? null : valLong;
                }
                else {
                    if (debug)
                        Palio.setParam("__DebugSQLTypes", new Object[]{"BigDecimal2", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                    outTypeParams[indx] = BigDecimal.class;
                    return getBigDecimal(rSet, column, scale);
                }
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // Date, time and timestamp columns are all read as a Timestamp and returned as a
                // java.util.Date with the same millisecond value, so any precision finer than a
                // millisecond is dropped.
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Date", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Date.class;
                final Timestamp date = rSet.getTimestamp(column);
                return (date != null) ? new Date(date.getTime()) : null;
            case Types.BIGINT:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Long", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Long.class;
                final long valLong = rSet.getLong(column);
                return rSet.wasNull() ? null : valLong;
            case Types.FLOAT:
            case Types.REAL:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Float", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Float.class;
                float valFloat = rSet.getFloat(column);
                return rSet.wasNull() ? null : valFloat;
            case Types.DOUBLE:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Double", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Double.class;
                double valDouble = rSet.getDouble(column);
                return rSet.wasNull() ? null : valDouble;
            case Types.BOOLEAN:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Boolean", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                final boolean val = rSet.getBoolean(column);
                return rSet.wasNull() ? null : val;
            case Types.BLOB:
                // LOB columns are read whole into memory, using length() cast to int: a Blob
                // becomes its byte array and a Clob becomes its String.
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Blob", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Blob.class;
                final Blob blob = rSet.getBlob(column);
                return (blob != null) ? blob.getBytes(1, (int) blob.length()) : null;
            case Types.CLOB:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"Clob", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = Clob.class;
                final Clob clob = rSet.getClob(column);
                return (clob != null) ? clob.getSubString(1, (int) clob.length()) : null;
            case Types.BINARY:
                if (debug)
                    Palio.setParam("__DebugSQLTypes", new Object[]{"byte[]", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
                outTypeParams[indx] = byte[].class;
                return rSet.getBytes(column);
        }
        // Any other JDBC type is returned as whatever object the driver gives, with no class
        // recorded for later rows.
        if (debug)
            Palio.setParam("__DebugSQLTypes", new Object[]{"Object", metaData.getColumnType(column), metaData.getColumnTypeName(column), (long) precision, (long) scale}, (long) indx);
        return rSet.getObject(column);
    }


    /**
     * Maps a Java class to the java.sql.Types code used by setNull and registerOutParameter. Long,
     * Integer, Float, Double, BigDecimal and BigInteger all map to NUMERIC, and String maps to
     * CHAR. Null maps to NULL, and any class not listed, java.util.Date and Object included, maps
     * to OTHER.
     */
    protected int resolveJavaType(Class javaClass, boolean function) {
        if (javaClass == null)
            return Types.NULL;
        if (javaClass == String.class)
            return Types.CHAR;
        if (javaClass == Timestamp.class)
            return Types.TIMESTAMP;
        if (javaClass == Long.class || javaClass == BigDecimal.class)
            return Types.NUMERIC;
        if (javaClass == Clob.class)
            return Types.CLOB;
        if (javaClass == Blob.class)
            return Types.BLOB;
        if (javaClass == byte[].class)
            return Types.VARBINARY;
        if (javaClass == Integer.class)
            return Types.NUMERIC;
        if (javaClass == Boolean.class)
            return Types.BOOLEAN;
        if (javaClass == Float.class || javaClass == Double.class)
            return Types.NUMERIC;
        if (javaClass == BigInteger.class)
            return Types.NUMERIC;
        return Types.OTHER;
    }


    /**
     * Default Blob writer used by writeLob for byte arrays: the bytes are stored from position 1.
     * Subclasses can override it.
     */
    protected void writeBlob(Blob blob, byte[] body) throws Exception {
        blob.setBytes(1, body);
    }


    /**
     * Java-serializes any non-byte[] body into the blob's stream from position 1. The stream is
     * closed in finally whether or not writeObject succeeds.
     */
    protected void writeBlob(Blob blob, Object body) throws Exception {
        final ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1));
        try {
            out.writeObject(body);
        } finally {
            out.close();
        }
    }


    /**
     * Stores the whole String in the Clob from position 1; subclasses can override it.
     */
    protected void writeClob(Clob clob, String body) throws Exception {
        clob.setString(1, body);
    }


    @Override
    public boolean needWriteLob() {
        return false;
    }


    /**
     * Hook called on every new raw connection after isolation and auto-commit are set and before
     * the connection is wrapped in an SQLConnection; it does nothing here.
     */
    protected void newConnectionInit(Connection connection) throws SQLException {
    }


    /**
     * Opens a physical connection and prepares it for the pool. An SQLConnection passed in as
     * oldConn is reused and re-initialised with the new JDBC connection, and with null a new
     * wrapper is made. A failure to connect is logged and rethrown unchanged.
     */
    @Override
    protected SQLConnection newConnection(PooledConnection oldConn) throws SQLException {
        SQLConnection sqlConnection = (SQLConnection) oldConn;
        Connection conn;

        log("Connecting to database");
        try {
            if (driver != null) {
                conn = driver.connect(url, properties);
            }
            else {
                conn = DriverManager.getConnection(url, properties);
            }
        }
        catch (SQLException ex) {
            logError("Can't connect to database", ex);
            throw ex;
        }
        log("Connected to database");

        // Isolation is changed only when readUncommitted is on; otherwise the driver's default is
        // kept.
        if (readUncommitted)
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

        // New connections start in auto-commit, so each statement commits by itself unless
        // something later changes the mode.
        conn.setAutoCommit(true);
        newConnectionInit(conn);


        if (sqlConnection == null)
            sqlConnection = new SQLConnection(this);
        sqlConnection.init(conn);

        // A failing initSQL does not fail the connection: the error is logged and initSQL is
        // cleared, so later connections skip it. The statement is closed after the catch either
        // way. getStatement needs the wrapper to have been initialised above.
        if (initSQL != null) {
            Statement stat = getStatement(sqlConnection);
            try {
                stat.execute(initSQL);
            } catch (Throwable e) {
                logError("Can't execute init SQL: " + initSQL, e);
                initSQL = null;
            }
            stat.close();
        }
        return sqlConnection;
    }


    /**
     * Uses count as the fetch size when a limit is given and 100 otherwise. For example, readLine
     * asks for 1 row, while an unlimited read uses 100. Subclasses can replace the rule.
     */
    protected void setFetchSize(SQLConnection conn, Statement stat, int count) throws SQLException {
        stat.setFetchSize((count < Integer.MAX_VALUE) ? count : 100);
    }


    /**
     * Releases a read's resources. While the connection is still open, the statement is closed and
     * any error from that, a null statement included, is ignored. The connection is then always
     * handed to putConnection when it is not null, even when isOpen() is false.
     */
    private void finishRead(SQLConnection conn, Statement stat) {

        if (conn != null) {
            if (conn.isOpen()) {
                try {
                    stat.close();
                } catch (Exception e) {
                }

                // For connector type code 3, a connection not held as dedicated has auto-commit
                // switched on again before release.
                if (getType() == 3)
                    if (conn != null && !conn.isDedicated()) {
                        try {
                            conn.getConnection().setAutoCommit(true);
                        } catch (Exception e) {
                        }
                    }
            }
            putConnection(conn);
        }
    }


    /**
     * Releases as above, then logs the read when read tracing is on and records it for SQL
     * debugging. result is the number of rows, or -1 when no result was produced.
     */
    private void finishRead(SQLConnection conn, Statement stat, String query, Object[] params, long start, int count, int result, long before) {
        finishRead(conn, stat);

        if (getLogConfiguration().isTraceRead())
            log(query, params, start, count, result, System.currentTimeMillis() - before, "READ");
        debugSave(query, params, start, count, result, before, "READ");
    }


    /**
     * Plain forward-only statement with the driver's default fetch size, used for writes, initSQL,
     * refreshSQL and reader-style reads.
     */
    private Statement getStatement(SQLConnection conn) throws SQLException {
        return conn.getConnection().createStatement();
    }


    /**
     * Asks for a scroll-insensitive, read-only statement when scroll is true, so executeQuery can
     * use absolute() and last(). Any failure there clears enableScroll for the connector and falls
     * back to a default statement.
     */
    private Statement getStatement(SQLConnection conn, int count, boolean scroll) throws SQLException {
        final Connection c = conn.getConnection();
        Statement s = null;

        if (scroll)
            try {
                s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable e) {
                enableScroll = false;
            }
        if (s == null)
            s = c.createStatement();

        setFetchSize(conn, s, count);
        return s;
    }


    /**
     * Binds params by 1-based position. A null or Class entry binds SQL NULL typed by
     * resolveJavaType, so passing Long.class binds a NUMERIC null and passing null binds a
     * Types.NULL null.
     */
    private void setParams(PreparedStatement pStat, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            // A java.util.Date, Timestamp included, is rebound as a new Timestamp with the same
            // milliseconds. On connector type code 4, a byte array longer than 10485760 bytes is
            // bound as a stream of known length instead of through setObject.
            if (params[i] == null || params[i] instanceof Class)
                pStat.setNull(i + 1, resolveJavaType((Class) params[i], false));
            else if (params[i] instanceof Date)
                pStat.setObject(i + 1, new Timestamp(((Date) params[i]).getTime()));
            else
                if (getType() == 4 && params[i] instanceof byte[] && ((byte[]) params[i]).length > 10485760)
                    pStat.setBinaryStream(i + 1, new ByteArrayInputStream((byte[]) params[i]), ((byte[]) params[i]).length);
                else
                    pStat.setObject(i + 1, params[i]);
        }
    }


    /**
     * Used by the write paths: prepares and binds with default statement options and does not call
     * AttackDetection.
     */
    private PreparedStatement prepareStatement(SQLConnection conn, String query, Object[] params) throws SQLException {
        final PreparedStatement pStat = conn.getConnection().prepareStatement(query);
        setParams(pStat, params);
        return pStat;
    }


    /**
     * Prepares a read statement with the same scroll fallback as getStatement, then sets the fetch
     * size and binds params. Each String parameter is passed with the query to
     * AttackDetection.detectSqlInjection. Without a current request, the overload that takes this
     * connector's instance is used.
     */
    private PreparedStatement prepareStatement(SQLConnection conn, String query, Object[] params, int count, boolean scroll) throws SQLException {
        final Connection c = conn.getConnection();
        PreparedStatement pStat = null;
        if (scroll)
            try {
                pStat = c.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            } catch (Throwable e) {
                enableScroll = false;
            }
        if (pStat == null)
            pStat = c.prepareStatement(query);

        setFetchSize(conn, pStat, count);
        setParams(pStat, params);

        // The check runs after binding; what happens when something is detected is decided inside
        // AttackDetection.
        final Current current = Instance.getCurrent();
        for (Object param : params) {
            if (param instanceof String) {
                if (current != null)
                    AttackDetection.detectSqlInjection((String) param, query, current);
                else
                    AttackDetection.detectSqlInjection((String) param, query, null, instance, null, null);
            }
        }

        return pStat;
    }


    /**
     * Streams every row of rSet to reader.read as an Object[] and returns the row count, with no
     * start or count limit. An SQLException becomes a PalioException from the log configuration,
     * and other throwables, including ones from the reader, pass through. rSet is always closed.
     */
    private int executeQuery(SQLConnectable.QueryReader reader, ResultSet rSet, Object[] outTypeParams) throws Throwable {
        int counter;
        try {
            counter = 0;
            final ResultSetMetaData metaData = rSet.getMetaData();
            final int colCount = metaData.getColumnCount();
            final Class[] classes;
            // Caller hints become classes. Without hints, an all-null array makes every column
            // resolve from metadata on the first row; the same step appears in each executeQuery
            // variant.
            if (outTypeParams != null)
                classes = convertToClasses(outTypeParams);
            else
                classes = new Class[colCount];

            // The __DebugSQLType parameter turns on type tracing, and __DebugSQLTypes is reset to
            // one empty slot per column before any row is read.
            final boolean debug = Palio.getBooleanParam("__DebugSQLType");
            if (debug)
                Palio.setParam("__DebugSQLTypes", new Object[colCount]);

            while (rSet.next()) {
                reader.read(getRowFromRSet(rSet, classes, colCount, debug));
                counter++;
            }
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        } finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
        return counter;
    }


    /**
     * Runs code once per row, with the row stored in the Palio parameter rowParamName. It reads at
     * most count rows starting at the 1-based row start and returns the number of rows run. While
     * it iterates, the result set and its metadata are published in the thread locals.
     */
    private int executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, String rowParamName, final PalioCode code, boolean scroll) throws PalioException {
        try {
            int counter = 0;
            int pos = 1;
            boolean notLast = true;
            // read computes its scroll flag before getStatement may clear enableScroll. ANDing
            // again here makes a result set that ended up non-scrollable be paged with next()
            // instead of absolute().
            scroll &= enableScroll;

            final ResultSetMetaData metaData = rSet.getMetaData();
            localResultSet.set(rSet);
            localResultSetMetaData.set(metaData);
            final int colCount = metaData.getColumnCount();
            final Class[] classes;
            if (outTypeParams != null)
                classes = convertToClasses(outTypeParams);
            else
                classes = new Class[colCount];

            final boolean debug = Palio.getBooleanParam("__DebugSQLType");
            if (debug)
                Palio.setParam("__DebugSQLTypes", new Object[colCount]);

            // Moves the cursor to just before row start. With scrolling, absolute(start - 1) jumps
            // there. Without it, rows are skipped: for start 3 the loop calls next() twice and
            // stops when pos reaches 3, and notLast becomes false if the rows ran out first.
            if (start != 1)
                if (scroll) {
                    rSet.absolute(start - 1);
                }
                else
                    while (pos++ < start && (notLast = rSet.next()))
                        ;

            // Each pass moves to the next row and stops when the rows run out or count rows have
            // been handled; an unlimited read has count Integer.MAX_VALUE.
            while (notLast && counter < count) {
                if (!(notLast = rSet.next()))
                    break;
                counter++;
                Palio.setParam(rowParamName, getRowFromRSet(rSet, classes, colCount, debug));
                PalioCompiler.execute(code.code);
            }

            return counter;
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        }
        finally {
            // The thread locals are removed and rSet is closed even when code throws, so
            // getResultSet returns null once iteration ends.
            localResultSet.remove();
            localResultSetMetaData.remove();
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Same paging and thread-local handling as the PalioCode variant, but each row is passed to
     * the Closure as its argument instead of through a Palio parameter.
     */
    private int executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, final Closure code, boolean scroll) throws PalioException {
        try {
            int counter = 0;
            int pos = 1;
            boolean notLast = true;
            scroll &= enableScroll;

            final ResultSetMetaData metaData = rSet.getMetaData();
            localResultSet.set(rSet);
            localResultSetMetaData.set(metaData);
            final int colCount = metaData.getColumnCount();
            final Class[] classes;
            if (outTypeParams != null)
                classes = convertToClasses(outTypeParams);
            else
                classes = new Class[colCount];

            final boolean debug = Palio.getBooleanParam("__DebugSQLType");
            if (debug)
                Palio.setParam("__DebugSQLTypes", new Object[colCount]);

            if (start != 1)
                if (scroll) {
                    rSet.absolute(start - 1);
                }
                else
                    while (pos++ < start && (notLast = rSet.next()))
                        ;

            while (notLast && counter < count) {
                if (!(notLast = rSet.next()))
                    break;
                counter++;
                code.call(getRowFromRSet(rSet, classes, colCount, debug));
            }

            return counter;
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        }
        finally {
            localResultSet.remove();
            localResultSetMetaData.remove();
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Builds an SQLQueryResult for one page. It holds the column names from getColumnName (not
     * labels) and the Java class names from getColumnClassName. It also holds up to count rows,
     * with LOBs shortened by compactForDesigner, and allCount, the number of rows in the whole
     * result.
     */
    private SQLQueryResult executeQuery(ResultSet rSet, int start, int count, boolean scroll) throws PalioException {
        try {
            int counter = 0;
            int pos = 1;
            boolean notLast = true;
            scroll &= enableScroll;

            final SQLQueryResult result = new SQLQueryResult();
            // The list is pre-sized to count when a limit is given and to 50 otherwise.
            result.data = new ArrayList<>((count < Integer.MAX_VALUE) ? count : 50);

            final ResultSetMetaData metaData = rSet.getMetaData();
            final int colCount = metaData.getColumnCount();
            result.columnNames = new String[colCount];

            final boolean debug = Palio.getBooleanParam("__DebugSQLType");
            if (debug)
                Palio.setParam("__DebugSQLTypes", new Object[colCount]);

            for (int i = 0; i < colCount; i++)
                result.columnNames[i] = metaData.getColumnName(i + 1);

            result.columnTypes = new String[colCount];
            for (int i = 0; i < colCount; i++)
                result.columnTypes[i] = metaData.getColumnClassName(i + 1);

            // Here pos keeps the row number reached, so allCount can be computed below; with start
            // 3 and enough rows, pos ends at 3.
            if (start != 1)
                if (scroll) {
                    pos = start;
                    rSet.absolute(pos - 1);
                }
                else
                    while (notLast && pos < start && (notLast = rSet.next()))
                        pos++;

            while (notLast && counter < count) {
                if (!(notLast = rSet.next()))
                    break;
                counter++;
                // A fresh all-null type array for every row, with debug off, means each column is
                // resolved from metadata on every row and no types carry over between rows.
                result.data.add(compactForDesigner(getRowFromRSet(rSet, new Class[colCount], colCount, false)));
            }

            // With scrolling, last() and getRow() give allCount. Otherwise the rest of the rows
            // are counted with next(): for start 3, 2 rows read and 7 rows in all, pos becomes 5,
            // three more next() calls raise it to 8, and allCount is 7. If the page loop already
            // reached the end, notLast is false and pos - 1 is the last row.
            if (scroll) {
                rSet.last();
                result.allCount = rSet.getRow();
            }
            else {
                pos = pos + counter;
                while (notLast && (notLast = rSet.next()))
                    pos++;
                result.allCount = pos - 1;
            }
            return result;
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        }
        finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Shortens LOB values still in a row so the designer view stays small. A Clob over 1024
     * characters becomes its first 1020 plus " ...", 1024 characters in all, and a shorter Clob is
     * read whole. A Blob gives at most its first 1024 bytes. The row is changed in place and
     * returned.
     */
    private static Object[] compactForDesigner(Object[] row) throws SQLException {
        for (int i = 0, s = row.length; i < s; i++) {
            final Object data = row[i];
            if (data instanceof Clob) {
                Clob clob = (Clob)data;
                row[i] = (clob.length() > 1024) ? clob.getSubString(1, 1020) + " ..." : clob.getSubString(1, (int)clob.length());
            }
            else if (data instanceof Blob) {
                Blob blob = (Blob)data;
                row[i] = blob.getBytes(1, 1024);
            }
        }
        return row;
    }


    /**
     * Builds the map keys for RESULT_HashMap rows from column labels, so query aliases become
     * keys, uppercased or lowercased as columnLabelingOverride says.
     */
    private String[] getColumns(ResultSetMetaData metaData) throws SQLException {
        final int colCount = metaData.getColumnCount();
        String[] columnNames = new String[colCount];
        // i is advanced before the 1-based label index is read
        for (int i = 0 ; i < colCount;) {
            if (columnLabelingOverride == Chars.upper) columnNames[i++] = metaData.getColumnLabel(i).toUpperCase();
            else if (columnLabelingOverride == Chars.lower) columnNames[i++] = metaData.getColumnLabel(i).toLowerCase();
            else columnNames[i++] = metaData.getColumnLabel(i);
        }
        return columnNames;
    }


    /**
     * Backs every list-returning read. It pages from row start for count rows and builds each row
     * as an Object[] or a HashMap according to resultType. When paramNameRowCount is set, the
     * number of rows in the whole result is stored in that Palio parameter as a Long, counted the
     * same way as allCount in the designer variant.
     */
    private LinkedList executeQuery(ResultSet rSet, Object[] outTypeParams, int start, int count, String paramNameRowCount, int resultType, boolean scroll) throws PalioException {
        try {
            int counter = 0;
            int pos = 1;
            boolean notLast = true;
            scroll &= enableScroll;

            final LinkedList result = new LinkedList();

            final ResultSetMetaData metaData = rSet.getMetaData();
            String[] columns = null;
            // Labels are read only when rows are built as maps.
            if (resultType == RESULT_HashMap) columns = getColumns(metaData);

            final int colCount = metaData.getColumnCount();
            final Class[] classes;
            if (outTypeParams != null)
                classes = convertToClasses(outTypeParams);
            else
                classes = new Class[colCount];

            final boolean debug = Palio.getBooleanParam("__DebugSQLType");
            if (debug)
                Palio.setParam("__DebugSQLTypes", new Object[colCount]);

            if (start != 1)
                if (scroll) {
                    pos = (int) start;
                    rSet.absolute(pos - 1);
                }
                else
                    while (notLast && pos < start && (notLast = rSet.next()))
                        pos++;

            while (notLast && counter < count) {
                if (!(notLast = rSet.next()))
                    break;
                counter++;
                if (resultType == RESULT_HashMap)
                    result.add(getRowFromRSetAsHashMap(rSet, classes, columns, debug));
                else
                    result.add(getRowFromRSet(rSet, classes, colCount, debug));
            }

            // Counting the total needs last() or a walk through the remaining rows, which is why
            // read asks for scrolling whenever a row-count parameter is given.
            if (paramNameRowCount != null) {
                if (scroll) {
                    rSet.last();
                    final long allRows = rSet.getRow();
                    Palio.setParam(paramNameRowCount, allRows);
                }
                else {
                    pos = (int) (pos + counter);
                    while (notLast && (notLast = rSet.next()))
                        pos++;
                    Palio.setParam(paramNameRowCount, pos - 1L);
                }
            }
            return result;
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        }
        finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Reverse of convertToClasses for classes a caller holds. java.util.Date and java.sql.Date
     * both give "Date", and Clob and Blob give the upper-case names. Classes are matched by
     * identity, so Float, Double or any other class throws RuntimeException. A null class throws
     * NullPointerException while the message is built.
     */
    public static String getOutTypeParamForClass(Class clazz) {
        if (clazz == String.class)
            return "String";
        else if (clazz == Timestamp.class)
            return "Timestamp";
        else if (clazz == java.sql.Date.class)
            return "Date";
        else if (clazz == Date.class)
            return "Date";
        else if (clazz == Long.class)
            return "Long";
        else if (clazz == BigDecimal.class)
            return "BigDecimal";
        else if (clazz == Clob.class)
            return "CLOB";
        else if (clazz == Blob.class)
            return "BLOB";
        else if (clazz == byte[].class)
            return "byte[]";
        else if (clazz == Integer.class)
            return "Integer";
        else if (clazz == Boolean.class)
            return "Boolean";
        else if (clazz == BigInteger.class)
            return "BigInteger";
        else
            throw new RuntimeException("Unknown class: " + clazz.getName());
    }


    /**
     * Reads one row into colCount values. A column with a class in outTypeParams goes through
     * getOutTypeFromRSet, and any other column goes through resolveDataValue, which may fill in
     * the class for the next row. outTypeParams must hold at least colCount entries. The assert
     * checks only for null, and only when assertions are enabled.
     */
    private Object[] getRowFromRSet(ResultSet rSet, Class[] outTypeParams, int colCount, boolean debug) throws SQLException {
        assert (outTypeParams != null) : "outTypeParams can't be null";

        final Object[] row = new Object[colCount];
        // i is advanced before the 1-based column index is read
        for (int i = 0 ; i < colCount; ) {
            if (outTypeParams[i] != null)
                row[i] = getOutTypeFromRSet(rSet, outTypeParams[i], ++i);
            else
                row[i] = resolveDataValue(outTypeParams, i++, rSet, i, debug);
        }
        return row;
    }


    /**
     * Same per-column logic as getRowFromRSet, with columnNames[i] as the key. Duplicate labels
     * share one key, so the later column's value replaces the earlier one.
     */
    private HashMap getRowFromRSetAsHashMap(ResultSet rSet, Class[] outTypeParams, String[] columnNames, boolean debug) throws SQLException {
        final HashMap row = new HashMap();
        for (int i = 0; i < columnNames.length; ) {
            if (outTypeParams[i] != null)
                row.put(columnNames[i], getOutTypeFromRSet(rSet, outTypeParams[i], ++i));
            else
                row.put(columnNames[i], resolveDataValue(outTypeParams, i++, rSet, i, debug));
        }
        return row;
    }


    /**
     * Reads a column with the getter for a known class. Number and Boolean getters are checked
     * with wasNull, so SQL NULL gives null. BigDecimal takes its scale from the metadata. Date
     * returns a java.util.Date while Timestamp returns the driver's Timestamp, and Clob and Blob
     * are read fully into a String and a byte[].
     */
    private static Object getOutTypeFromRSet(ResultSet rSet, Class outTypeParam, int column) throws SQLException {
        if (String.class == outTypeParam)
            return rSet.getString(column);
        else if (Long.class == outTypeParam) {
           final long val = rSet.getLong(column);
           return rSet.wasNull() ? null : val;
        }
        else if (BigDecimal.class == outTypeParam)
            return getBigDecimal(rSet, column, rSet.getMetaData().getScale(column));
        else if (Date.class == outTypeParam) {
            final Timestamp date = rSet.getTimestamp(column);
            return (date != null) ? new Date(date.getTime()) : null;
        }
        else if (Clob.class == outTypeParam) {
            final Clob clob = rSet.getClob(column);
            return (clob != null) ? clob.getSubString(1, (int) clob.length()) : null;
        }
        else if (Blob.class == outTypeParam) {
            final Blob blob = rSet.getBlob(column);
            return (blob != null) ? blob.getBytes(1, (int) blob.length()) : null;
        }
        else if (byte[].class == outTypeParam)
            return rSet.getBytes(column);
        else if (Timestamp.class == outTypeParam)
            return rSet.getTimestamp(column);
        else if (Integer.class == outTypeParam) {
            final int val = rSet.getInt(column);
            return rSet.wasNull() ? null : val;
        }
        else if (Float.class == outTypeParam) {
            final float val = rSet.getFloat(column);
            return rSet.wasNull() ? null : val;
        }
        else if (Double.class == outTypeParam) {
            final double val = rSet.getDouble(column);
            return rSet.wasNull() ? null : val;
        }
        else if (Boolean.class == outTypeParam) {
            final boolean val = rSet.getBoolean(column);
            return rSet.wasNull() ? null : val;
        }
        else
        // SQL type (eg. org.postgresql.util.PGobject)
            return rSet.getObject(column);
    }


    /**
     * A null start means row 1 and a null count means no limit. count is narrowed with intValue,
     * and any result of zero or below is treated as unlimited by the private read.
     */
    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException {
        final long _start  = (start != null) ? start : 1;
        final int  _count  = (count != null) ? count.intValue() : Integer.MAX_VALUE;
        return read(query, params, outTypeParams, _start, _count, paramNameRowCount, RESULT_Normal);
    }


    /**
     * Passes start and count through unchanged; the private read treats count <= 0 as unlimited.
     */
    @Override
    public LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount) throws PalioException {
        return read(query, params, outTypeParams, start, count, paramNameRowCount, RESULT_Normal);
    }


    /**
     * Same defaults as the list read, with each row returned as a HashMap keyed by column label.
     */
    @Override
    public LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Long count, String paramNameRowCount) throws PalioException {
        final long _start  = (start != null) ? start : 1;
        final int  _count  = (count != null) ? count.intValue() : Integer.MAX_VALUE;
        return read(query, params, outTypeParams, _start, _count, paramNameRowCount, RESULT_HashMap);
    }


    /**
     * Reads with start 1 and count 1, so the fetch size is 1 and no scrolling is asked for.
     * Returns the first row, or null for an empty result.
     */
    @Override
    public final Object[] readLine(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        final LinkedList result = read(query, params, outTypeParams, 1, 1, null, RESULT_Normal);
        return (!result.isEmpty()) ? (Object[]) result.get(0) : null;
    }


    /**
     * Same as readLine but on a connection the caller already holds, with no reconnect on failure.
     * The protected read still hands that connection to putConnection when it finishes.
     */
    protected final Object[] readLine(SQLConnection conn, String query, Object[] params, Object[] outTypeParams) throws PalioException {
        final LinkedList result = read(conn, query, params, outTypeParams, 1, 1, null, RESULT_Normal);
        return (!result.isEmpty()) ? (Object[])result.get(0) : null;
    }


    /**
     * Map form of readLine, returning the first row as a HashMap or null when the result is empty.
     */
    @Override
    public final HashMap readLineAsMap(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        final LinkedList result = read(query, params, outTypeParams, 1, 1, null, RESULT_HashMap);
        return (!result.isEmpty()) ? (HashMap) result.get(0) : null;
    }


    /**
     * Central list read. It uses a PreparedStatement when params has entries and a plain Statement
     * otherwise, and runs it through the list executeQuery. On any failure it asks reconnect for a
     * connection and tries once more. finishRead always runs, so the statement is closed, the
     * connection released and the call logged with the row count, or -1 on failure.
     */
    private LinkedList read(String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount, int resultType) throws PalioException {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        
        // A count of zero or less means no limit, e.g. read(q, p, t, 1, 0, null) returns every
        // row.
        if (count <= 0)
            count = Integer.MAX_VALUE;
        LinkedList result = null;
        
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        // Scrolling is asked for only when it helps: to jump to a start other than 1, or to count
        // all rows for paramNameRowCount. A first page without a row count, e.g. start 1 and count
        // 20, uses the cheaper forward-only statement.
        final boolean scroll = ((start != 1 || paramNameRowCount != null) ? true : false) & enableScroll;

        // An empty params array is treated like null and runs as a plain statement.
        if (params != null && params.length != 0) {
            PreparedStatement pStat = null;
            try {
                conn = (SQLConnection)getConnection();
                pStat = prepareStatement(conn, query, params, count, scroll);

                result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                return result;
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);

                try {
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                    return result;
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    // The thrown exception wraps ex, the first failure; e from the retry is not
                    // included.
                    throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
                }
            } finally {
                finishRead(conn, pStat, query, params, start, count, (result != null) ? result.size() : -1, before);
            }
        }
        else {
            Statement stat = null;
            try {
                conn = (SQLConnection)getConnection();
                stat = getStatement(conn, count, scroll);

                result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                return result;
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                    return result;
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
                }
            } finally {
                finishRead(conn, stat, query, outTypeParams, start, count, (result != null) ? result.size() : -1, before);
            }
        }
    }

    /**
     * Variant for a connection the caller already holds, used by the protected readLine. It has
     * the same statement choice and paging as the private read, but a failure is rethrown at once
     * with no reconnect or retry.
     */
    protected LinkedList read(SQLConnection conn, String query, Object[] params, Object[] outTypeParams, long start, int count, String paramNameRowCount, int resultType) throws PalioException {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        
        if (count <= 0)
            count = Integer.MAX_VALUE;
        LinkedList result = null;
        
        final long before = System.currentTimeMillis();
        final boolean scroll = ((start != 1 || paramNameRowCount != null) ? true : false) & enableScroll;
        if (params != null && params.length != 0) {
            PreparedStatement pStat = null;
            try {

                pStat = prepareStatement(conn, query, params, count, scroll);
                
                result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                return result;
            } catch (Throwable ex) {
                // In case of transaction exception is never reconnecting -> just rethrow exception
                throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
            } finally {
                finishRead(conn, pStat, query, params, start, count, (result != null) ? result.size() : -1, before);
            }
        }
        else {
            Statement stat = null;
            try {

                stat = getStatement(conn, count, scroll);

                result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, paramNameRowCount, resultType, scroll);
                return result;
            } catch (Throwable ex) {
                // In case of transaction exception is never reconnecting -> just rethrow exception
                throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
            } finally {
                finishRead(conn, stat, query, outTypeParams, start, count, (result != null) ? result.size() : -1, before);
            }
        }

    }
    /**
     * Reads one page for the designer view together with the total row count. Scrolling is asked
     * for whenever the connector allows it, because allCount is always computed. It uses the same
     * single retry as the other reads and logs the number of rows in the page.
     */
    public final SQLQueryResult read(String query, long start, int count) throws PalioException {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        
        if (count <= 0)
            count = Integer.MAX_VALUE;
        final boolean scroll = enableScroll;
        SQLQueryResult result = null;
        
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat = null;
        try {

            conn = (SQLConnection)getConnection();
            stat = getStatement(conn, count, scroll);

            result = executeQuery(stat.executeQuery(query), (int) start, count, scroll);
            return result;
        } catch (Throwable ex) {
            //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
            conn = (SQLConnection)reconnect(conn, ex);
            
            try {
                stat = getStatement(conn, count, scroll);
                result = executeQuery(stat.executeQuery(query), (int) start, count, scroll);
                return result;
            }
            catch (Throwable e) {
                if (conn != null)
                    conn.close();
                throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
            }
        } finally {
            finishRead(conn, stat, query, null, start, count, (result != null) ? result.data.size() : -1, before);
        }
    }


    /**
     * Streams all rows of the query to reader without paging and returns how many were read. With
     * params the statement is forward-only with fetch size 100, because count is
     * Integer.MAX_VALUE; without params it keeps the driver's default fetch size.
     */
    @Override
    public final int read(SQLConnectable.QueryReader reader, String query, Object... params) throws PalioException {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        
        SQLConnection conn = null;
        Statement stat = null;
        int resultCount = 0;
        
        final long before = System.currentTimeMillis();
        if (params != null && params.length != 0) {
            PreparedStatement pStat = null;
            try {

                conn = (SQLConnection)getConnection();
                pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);

                resultCount = executeQuery(reader, pStat.executeQuery(), null);
                return resultCount;
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                    resultCount = executeQuery(reader, pStat.executeQuery(), null);
                    return resultCount;
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
                }
            } finally {
                // Logged with start 0 and count Integer.MAX_VALUE, and with resultCount 0 if no
                // attempt finished.
                finishRead(conn, pStat, query, params, 0, Integer.MAX_VALUE, resultCount, before);
            }
        }
        else {
            try {

                conn = (SQLConnection)getConnection();
                stat = getStatement(conn);

                resultCount = executeQuery(reader, stat.executeQuery(query), null);
                return resultCount;
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    stat = getStatement(conn);
                    resultCount = executeQuery(reader, stat.executeQuery(query), null);
                    return resultCount;
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
                }
            } finally {
                finishRead(conn, stat, query, params, 0, Integer.MAX_VALUE, resultCount, before);
            }
        }
    }


    /**
     * Same as the reader read, but release in finally uses the short finishRead, so nothing is
     * logged or recorded for SQL debugging.
     */
    @Override
    public final int fastRead(SQLConnectable.QueryReader reader, String query, Object... params) throws PalioException {
        final ConnectorLogConfiguration configuration = getLogConfiguration();
        
        SQLConnection conn = null;
        Statement stat = null;

        if (params != null && params.length != 0) {
            PreparedStatement pStat = null;
            try {

                conn = (SQLConnection)getConnection();
                pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);

                return executeQuery(reader, pStat.executeQuery(), null);
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    pStat = prepareStatement(conn, query, params, Integer.MAX_VALUE, false);
                    return executeQuery(reader, pStat.executeQuery(), null);
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
                }
            } finally {
                finishRead(conn, pStat);
            }
        }
        else {
            try {

                conn = (SQLConnection)getConnection();
                stat = getStatement(conn);
                
                return executeQuery(reader, stat.executeQuery(query), null);
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    stat = getStatement(conn);
                    return executeQuery(reader, stat.executeQuery(query), null);
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw PalioException.putException(configuration.getNameForLog(), ex, configuration.getFileErrorLog());
                }
            } finally {
                finishRead(conn, stat);
            }
        }
    }


    /**
     * Applies the same null defaults as the list read, then runs code once for each row.
     */
    @Override
    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, Long start, Long count, final PalioCode code) throws PalioException {
        final long _start  = (start != null) ? start : 1;
        final int  _count  = (count != null) ? count.intValue() : Integer.MAX_VALUE;
        read(rowParamName, query, params, outTypeParams, _start, _count, code);
    }


    /**
     * Runs code once per row, with the row stored in the parameter rowParamName. Scrolling is
     * asked for only when start is not 1, since there is no row count to compute. Failure handling
     * matches the list read, except that the final exception comes from the log configuration's
     * createException. result stays -1 for logging when no attempt completes.
     */
    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, long start, int count, final PalioCode code) throws PalioException {
        if (count <= 0)
            count = Integer.MAX_VALUE;

        int result = -1;
        final long before = System.currentTimeMillis();

        SQLConnection conn = null;
        final boolean scroll = ((start != 1) ? true : false) & enableScroll;
        if (params != null && params.length != 0) {
            PreparedStatement pStat = null;
            try {

                conn = (SQLConnection)getConnection();
                pStat = prepareStatement(conn, query, params, count, scroll);

                result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, rowParamName, code, scroll);
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, rowParamName, code, scroll);
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw getLogConfiguration().createException(ex);
                }
            } finally {
                finishRead(conn, pStat, query, params, start, count, result, before);
            }
        }
        else {
            Statement stat = null;
            try {

                conn = (SQLConnection)getConnection();
                stat = getStatement(conn, count, scroll);

                result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, rowParamName, code, scroll);
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, rowParamName, code, scroll);
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw getLogConfiguration().createException(ex);
                }
            } finally {
                finishRead(conn, stat, query, params, start, count, result, before);
            }
        }
    }


    /**
     * Applies the same null defaults as the list read, then calls the Closure once for each row.
     */
    @Override
    public final void read(String query, Object[] params, Object[] outTypeParams, Long start, Long count, final Closure code) throws PalioException {
        final long _start  = (start != null) ? start : 1;
        final int  _count  = (count != null) ? count.intValue() : Integer.MAX_VALUE;
        read(query, params, outTypeParams, _start, _count, code);
    }


    /**
     * Closure counterpart of the PalioCode read: the same scroll choice, single retry and logging,
     * with each row passed to code as its argument.
     */
    public final void read(String query, Object[] params, Object[] outTypeParams, long start, int count, final Closure code) throws PalioException {
        if (count <= 0)
            count = Integer.MAX_VALUE;

        int result = -1;
        final long before = System.currentTimeMillis();

        SQLConnection conn = null;
        final boolean scroll = ((start != 1) ? true : false) & enableScroll;
        if (params != null && params.length != 0) {
            PreparedStatement pStat = null;
            try {

                conn = (SQLConnection)getConnection();
                pStat = prepareStatement(conn, query, params, count, scroll);

                result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, code, scroll);
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    pStat = prepareStatement(conn, query, params, count, scroll);
                    result = executeQuery(pStat.executeQuery(), outTypeParams, (int) start, count, code, scroll);
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw getLogConfiguration().createException(ex);
                }
            } finally {
                finishRead(conn, pStat, query, params, start, count, result, before);
            }
        }
        else {
            Statement stat = null;
            try {

                conn = (SQLConnection)getConnection();
                stat = getStatement(conn, count, scroll);

                result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, code, scroll);
            } catch (Throwable ex) {
                //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
                conn = (SQLConnection)reconnect(conn, ex);
                
                try {
                    stat = getStatement(conn, count, scroll);
                    result = executeQuery(stat.executeQuery(query), outTypeParams, (int) start, count, code, scroll);
                }
                catch (Throwable e) {
                    if (conn != null)
                        conn.close();
                    throw getLogConfiguration().createException(ex);
                }
            } finally {
                finishRead(conn, stat, query, params, start, count, result, before);
            }
        }
    }


    /**
     * Runs one update through a plain statement and returns the update count, with the usual
     * single retry after reconnect. The finally block closes the statement while ignoring errors,
     * returns the connection, and logs and records the write even when it failed.
     */
    @Override
    public final Integer write(String query) throws PalioException {
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat  = null;
        try {

            conn = (SQLConnection)getConnection();
            stat = getStatement(conn);
            return stat.executeUpdate(query);
        } catch (Throwable ex) {
            //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
            conn = (SQLConnection)reconnect(conn, ex);
            
            try {
                stat = getStatement(conn);
                return stat.executeUpdate(query);
            }
            catch (Throwable e) {
                if (conn != null)
                    conn.close();
                throw getLogConfiguration().createException(ex);
            }
        } finally {
            try {
                stat.close();
            } catch (Throwable e) {
            }
            putConnection(conn);
            if (getLogConfiguration().isTraceWrite())
                log(query, null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            debugSave(query, null, 0, 0, -1, before, "WRITE");
        }
    }


    /**
     * Prepared form of the write. Parameters are bound by setParams, so null, Class and Date
     * entries are handled as in reads, and a null params array makes binding fail.
     */
    @Override
    public final Integer write(String query, Object[] params) throws PalioException {
        final long before = System.currentTimeMillis();
        PreparedStatement pStat = null;
        SQLConnection conn = null;
        try {

            conn = (SQLConnection)getConnection();
            pStat = prepareStatement(conn, query, params);

            return pStat.executeUpdate();
        } catch (Throwable ex) {
            //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
            conn = (SQLConnection)reconnect(conn, ex);
            
            try {
                pStat = prepareStatement(conn, query, params);
                return pStat.executeUpdate();
            }
            catch (Throwable e) {
                if (conn != null)
                    conn.close();
                throw getLogConfiguration().createException(ex);
            }
        } finally {
            try {
                pStat.close();
            } catch (Throwable e) {
            }
            putConnection(conn);
            if (getLogConfiguration().isTraceWrite())
                log(query, params, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            debugSave(query, params, 0, 0, -1, before, "WRITE");
        }
    }


    /**
     * Write on a connection the caller holds, with no retry; the finally block still passes conn
     * to putConnection and logs the write.
     */
    protected final Integer write(SQLConnection conn, String query, Object[] params) throws PalioException {
        final long before = System.currentTimeMillis();
        PreparedStatement pStat = null;
        try {

            pStat = prepareStatement(conn, query, params);

            return pStat.executeUpdate();
        } catch (Throwable ex) {
            // In case of transaction exception is never reconnecting -> just rethrow exception
            throw getLogConfiguration().createException(ex);
        } finally {
            try {
                pStat.close();
            } catch (Throwable e) {
            }
            putConnection(conn);
            if (getLogConfiguration().isTraceWrite())
                log(query, params, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            debugSave(query, params, 0, 0, -1, before, "WRITE");
        }
    }


    /**
     * Sends all queries as one JDBC batch on a plain statement, and every entry must be a String.
     * Returns the driver's update counts, boxed as Integer, in query order. On failure the batch
     * is rebuilt on a new statement and run once more.
     */
    @Override
    public final Integer[] write(Object[] queries) throws PalioException {
        final long before = System.currentTimeMillis();
        SQLConnection conn = null;
        Statement stat  = null;
        try {

            conn = (SQLConnection)getConnection();
            stat = getStatement(conn);

            for (Object query : queries)
                stat.addBatch((String)query);
            int[] retval = stat.executeBatch();

            // Copies each int count into the same position of an Integer array.
            final Integer integers[] = new Integer[retval.length];
            for (int i = integers.length - 1; i >= 0; i--)
                integers[i] = retval[i];

            return integers;
        } catch (Throwable ex) {
            //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
            conn = (SQLConnection)reconnect(conn, ex);
            
            try {
                stat = getStatement(conn);

                for (Object query : queries)
                    stat.addBatch((String)query);
                int[] retval = stat.executeBatch();

                final Integer integers[] = new Integer[retval.length];
                for (int i = integers.length - 1; i >= 0; i--)
                    integers[i] = retval[i];
                return integers;
            }
            catch (Throwable e) {
                if (conn != null)
                    conn.close();
                throw getLogConfiguration().createException(ex);
            }
        } finally {
            try {
                stat.close();
            } catch (Throwable e) {
            }
            putConnection(conn);
            // The log entry joins all queries with "; ", so queries A and B are logged as "A; B;
            // ".
            StringBuilder buf = new StringBuilder(1024);
            for (Object query : queries)
                buf.append(query).append("; ");
            if (getLogConfiguration().isTraceWrite())
                log(buf.toString(), null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE");
            debugSave(buf.toString(), null, 0, 0, -1, before, "WRITE");
        }
    }


    /**
     * Prepares a CallableStatement, binds inputs, registers outputs, executes, then reads the
     * outputs back. Inputs and outputs share JDBC positions: params[i] and outParamTypes[i] both
     * refer to position i + 1, so one slot can be an input, an output or both. Returns one value
     * per outParamTypes entry, null where no type was given, or null overall when outParamTypes is
     * null.
     */
    private Object[] callableStatement(Connection conn, String query, Object[] params, Object[] outParamTypes, boolean function) throws SQLException {
        CallableStatement cStat =  null;
        try {

            cStat = conn.prepareCall(query);
            Class[] outTypes = null;
            if (params != null)
                for (int i = 0; i < params.length; i++) {
                    // A non-null value binds as given, with java.util.Date turned into Timestamp.
                    // A null or Class entry binds a typed SQL NULL as in setParams.
                    if (params[i] != null && !(params[i] instanceof Class)) {
                        if (params[i] instanceof Date)
                            cStat.setObject(i + 1, new Timestamp(((Date)params[i]).getTime()));
                        else
                            cStat.setObject(i + 1, params[i]);
                    }
                    else
                        cStat.setNull(i + 1, resolveJavaType((Class)params[i], function));
                }
            if (outParamTypes != null) {
                outTypes = new Class[outParamTypes.length];
                for (int i = 0; i < outParamTypes.length; i++) {
                    // Each output type must be a String name. "Date" and "Timestamp" both register
                    // as Timestamp and "Object" registers as OTHER. An unknown name, "Float" or
                    // "Double" included, throws SQLException before the call runs.
                    final String javaType = (String)outParamTypes[i];
                    if (javaType != null) {
                        if ("String".equals(javaType))
                            outTypes[i] = String.class;
                        else if ("Date".equals(javaType))
                            outTypes[i] = Timestamp.class;
                        else if ("Long".equals(javaType))
                            outTypes[i] = Long.class;
                        else if ("Timestamp".equals(javaType))
                            outTypes[i] = Timestamp.class;
                        else if ("BigDecimal".equals(javaType))
                            outTypes[i] = BigDecimal.class;
                        else if ("CLOB".equals(javaType))
                            outTypes[i] = Clob.class;
                        else if ("BLOB".equals(javaType))
                            outTypes[i] = Blob.class;
                        else if ("byte[]".equals(javaType))
                            outTypes[i] = byte[].class;
                        else if ("Integer".equals(javaType))
                            outTypes[i] = Integer.class;
                        else if ("Boolean".equals(javaType))
                            outTypes[i] = Boolean.class;
                        else if ("Object".equals(javaType))
                            outTypes[i] = Object.class;
                        else
                            throw new SQLException("Unsupported SQL type : " + javaType);
                        // Registration uses the same Types mapping as null binding, so a "Long"
                        // output registers as NUMERIC.
                        cStat.registerOutParameter(i + 1, resolveJavaType(outTypes[i], function));
                    }
                }
            }

            cStat.execute();

            // Each output is read with the getter for its class. Long and Integer use wasNull, so
            // NULL gives null. Timestamp is returned as a Timestamp, not a java.util.Date, and
            // Clob and Blob are read whole into a String and a byte[].
            if (outTypes != null) {
                final Object[] outValues = new Object[outTypes.length];
                for (int i = 0; i < outTypes.length; i++) {
                    final Class type = outTypes[i];
                    if (type != null) {
                        if (type == String.class)
                            outValues[i] = cStat.getString(i + 1);
                        else if (type == Timestamp.class)
                            outValues[i] = cStat.getTimestamp(i + 1);
                        else if (type == Long.class) {
                            long result = cStat.getLong(i + 1);
                            outValues[i] = cStat.wasNull() ? null : result;
                        }
                        else if (type == BigDecimal.class)
                            outValues[i] = cStat.getBigDecimal(i + 1);
                        else if (type == byte[].class)
                            outValues[i] = cStat.getBytes(i + 1);
                        else if (type == Boolean.class)
                            outValues[i] = cStat.getBoolean(i + 1);
                        else if (type == Integer.class) {
                            int result = cStat.getInt(i + 1);
                            outValues[i] = cStat.wasNull() ? null : result;
                        }
                        else if (type == Object.class)
                            outValues[i] = cStat.getObject(i + 1);
                        else if (type == Clob.class)
                        {
                            final Clob clob = cStat.getClob(i + 1);
                            outValues[i] = (clob != null) ? clob.getSubString(1, (int) clob.length()) : null;
                        } else if (type == Blob.class)
                        {
                            final Blob blob = cStat.getBlob(i + 1);
                            outValues[i] = (blob != null) ? blob.getBytes(1, (int) blob.length()) : null;
                        }
                    }
                }
                return outValues;
            }
            return null;
        } finally {
            try {
                cStat.close();
            } catch (Throwable e) {
            }
        }
    }


    /**
     * Runs a call statement that the caller wrote in full, such as "{call p(?, ?)}", with no
     * function return slot.
     */
    @Override
    public final Object[] executePL_SQL(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return executePL_SQL(query, params, outTypeParams, false);
    }


    /**
     * Runs callableStatement on a pooled connection with one retry after reconnect, then releases
     * the connection and logs the call under EXECUTE, even when it failed.
     */
    private Object[] executePL_SQL(String query, Object[] params, Object[] outTypeParams, boolean function) throws PalioException {
        final long     before = System.currentTimeMillis();
        SQLConnection conn = null;
        try {

            conn = (SQLConnection)getConnection();
            return callableStatement(conn.getConnection(), query, params, outTypeParams, function);
        } catch (Throwable ex) {
            //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
            conn = (SQLConnection)reconnect(conn, ex);
            
            try {
                return callableStatement(conn.getConnection(), query, params, outTypeParams, function);
            }
            catch (Throwable e) {
                if (conn != null)
                    conn.close();
                throw getLogConfiguration().createException(ex);
            }
        } finally {
            putConnection(conn);
            if (getLogConfiguration().isTraceExecute())
                log(query, params, 0, 0, -1, System.currentTimeMillis() - before, "EXECUTE");
            debugSave(query, params, 0, 0, -1, before, "EXECUTE");
        }
    }


    /**
     * Calls a database function and returns its result. The query is wrapped as "{? = call " +
     * query + "}", and the inputs shift one place so position 1 is free for the return value. For
     * example, executeFunction("f(?, ?)", [a, b], "Long") runs "{? = call f(?, ?)}" with params
     * [null, a, b] and out types ["Long", null, null]. Position 1 is bound as a NULL input and
     * registered as the output, and the Long read from it is returned.
     */
    @Override
    public final Object executeFunction(String query, Object[] params, String outType) throws PalioException {
        final Object[] newParams;
        final Object[] outTypes;
        if (params != null) {
            newParams = new Object[params.length+1];
            outTypes = new Object[newParams.length];
            System.arraycopy(params, 0, newParams, 1, params.length);
        }
        else {
            newParams = new Object[1];
            outTypes = new Object[1];
        }
        outTypes[0] = outType;
        return executePL_SQL("{? = call " + query + '}', newParams, outTypes, true)[0];
    }


    /**
     * Wraps query as "{call " + query + "}"; params and outTypesParams line up with the ? marks
     * inside query, starting at position 1.
     */
    @Override
    public final Object[] executeProcedure(String query, Object[] params, Object[] outTypesParams) throws PalioException {
        return executePL_SQL("{call " + query + '}', params, outTypesParams, false);
    }


    /**
     * Passes the label "Transaction START" to setDedicated, and dedicatedStop passes "Transaction
     * STOP" to unsetDedicated.
     */
    @Override
    public final void dedicatedStart() throws PalioException {
        setDedicated("Transaction START");
    }


    @Override
    public final void dedicatedStop() {
        unsetDedicated("Transaction STOP");
    }


    /**
     * Commits the dedicated connection if there is one and turns a failure into a PalioException;
     * with no dedicated connection it does nothing.
     */
    @Override
    public void dedicatedCommit() throws PalioException {
        final SQLConnection conn = (SQLConnection)getDedicatedConnection();
        if (conn != null) {
            try {
                conn.commit();
            } catch (Throwable e) {
                throw getLogConfiguration().createException(e);
            }
            if (getLogConfiguration().isTraceWrite())
                log("Transaction COMMIT");
        }
    }


    /**
     * Rolls back the dedicated connection if there is one. A failure is only logged, so this
     * method never throws.
     */
    @Override
    public void dedicatedRollback() {
        final SQLConnection conn = (SQLConnection)getDedicatedConnection();
        if (conn != null) {
            try {
                conn.rollback();
            } catch (Throwable e) {
                logError("Can't ROLLBACK", e);
            }
            if (getLogConfiguration().isTraceWrite())
                log("Transaction ROLLBACK");
        }
    }


    /**
     * Registers this connector with the SQLTransaction returned by start(). commit and rollback
     * below act through SQLTransaction.get(), not directly on this connector's dedicated
     * connection.
     */
    @Override
    public final void transactionStart() throws PalioException {
        SQLTransaction.start().addConnector(this);
    }


    @Override
    public final void transactionStop() throws PalioException {
        SQLTransaction.stop();
    }


    @Override
    public void commit() throws PalioException {
        SQLTransaction.get().commit();
    }


    @Override
    public void rollback() throws PalioException {
        SQLTransaction.get().rollback();
    }


    /**
     * Being in a transaction here means only that a dedicated connection is held; isNoTransaction
     * is its negation.
     */
    @Override
    public boolean isTransaction() {
        return getDedicatedConnection() != null;
    }


    @Override
    public boolean isNoTransaction() {
        return getDedicatedConnection() == null;
    }


    /**
     * Writes body into the first column of the first row of result. A Clob column takes body as a
     * String, and a Blob column takes a byte array as is or any other object serialized. A column
     * the driver returns as byte[] is updated in the row with updateBytes and updateRow. A null
     * body writes nothing. Having no row gives a NoLobSelected error and any other column type
     * gives NoLobTypeSelected, all wrapped by the log configuration.
     */
    private void writeLob(ResultSet result, Object body) throws PalioException, SQLException {
        if (result != null && result.next()) {

            try {
                if (body != null) {
                    Object lob = result.getObject(1);
                    if (lob instanceof Clob)
                        writeClob((Clob)lob, (String)body);
                    else if (lob instanceof Blob) {
                        if (body instanceof byte[])
                            writeBlob((Blob)lob, (byte[])body);
                        else
                            writeBlob((Blob)lob, body);
                    } else if (lob instanceof byte[]) {
                        result.updateBytes(1, (byte[])body);
                        result.updateRow();
                    } else
                        throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Connector.NoLobTypeSelected"));
                }
            } catch (Throwable e) {
                throw getLogConfiguration().createException(e);
            }
        } else
            throw getLogConfiguration().createException(new Exception(Messages.getLabel("Connector.NoLobSelected")));
    }


    /**
     * Selects the LOB with selectLob, as a plain query when params is null and otherwise prepared
     * with each parameter bound as is by setObject, then writes body into it. There is no
     * reconnect or retry. The finally block closes the result set and statements, logs under
     * "WRITE Lob" and releases the connection.
     */
    @Override
    public void writeLob(String selectLob, Object[] params, Object body) throws PalioException {
        final long before = System.currentTimeMillis();
        ResultSet result = null;
        Statement stat = null;
        PreparedStatement pstat = null;

        // The connection is taken before the try, so a failure in getConnection skips the finally
        // block entirely.
        final SQLConnection conn = (SQLConnection)getConnection();
        try {
            if (params == null) {
                stat = getStatement(conn);
                result = stat.executeQuery(selectLob);
            } else {
                pstat = conn.getConnection().prepareStatement(selectLob);
                for (int i = 0; i < params.length; i++)
                    pstat.setObject(i + 1, params[i]);
                result = pstat.executeQuery();
            }
            writeLob(result, body);
        } catch (SQLException e) {
            throw getLogConfiguration().createException(e);
        } finally {
            try {
                if (result != null)
                    result.close();
                if (pstat != null)
                    pstat.close();
                if (stat != null)
                    stat.close();
            } catch (Throwable e) {
            }
            if (getLogConfiguration().isTraceWrite())
                log(selectLob, null, 0, 0, -1, System.currentTimeMillis() - before, "WRITE Lob");
            debugSave(selectLob, null, 0, 0, -1, before, "WRITE Lob");
            putConnection(conn);
        }
    }


    @Override
    public void writeLob(String selectLob, Object body) throws PalioException {
        writeLob(selectLob, null, body);
    }


    /**
     * Returns the driver's DatabaseMetaData from a pooled connection, with the usual single retry.
     * The connection is put back in finally, before the caller uses the returned object.
     */
    @Override
    public final DatabaseMetaData getMetaData() throws PalioException {
        SQLConnection conn = null;
        try {

            conn = (SQLConnection)getConnection();
            return conn.getConnection().getMetaData();
        } catch (Throwable ex) {
            //If unable to reconnect (transaction) or after reconnect exception is still occur, close SQLConnection
            conn = (SQLConnection)reconnect(conn, ex);
            
            try {
                return conn.getConnection().getMetaData();
            }
            catch (Throwable e) {
                if (conn != null)
                    conn.close();
                throw getLogConfiguration().createException(e);
            }
        } finally {
            putConnection(conn);
        }
    }

    @Override
    public ResultSet getResultSet() {
        return localResultSet.get();
    }


    @Override
    public ResultSetMetaData getResultSetMetaData() {
        return localResultSetMetaData.get();
    }


    /**
     * When refreshSQL is set, it is run as a query on the given pooled connection, and otherwise
     * nothing happens. An error propagates as SQLException to the pool code, and the statement is
     * closed either way.
     */
    @Override
    protected final void refreshConnection(PooledConnection connection) throws SQLException {
        if (refreshSQL != null) {
            Statement stat = null;
            try {
                stat = getStatement((SQLConnection)connection);
                stat.executeQuery(refreshSQL);
            } finally {
                if (stat != null)
                    stat.close();
            }
        }
    }


    /**
     * Overwrites slot 6 of the base info array with the enableScroll flag.
     */
    @Override
    public Object[] getInfo() {
        final Object[] info = super.getInfo();
        info[6] = enableScroll;
        return info;
    }


    @Override
    public String info() {
        final StringBuilder s = new StringBuilder(256);
        info(s);
        return s.toString();
    }


    /**
     * After the base info, appends a table cell with the driver's class name, its major.minor
     * version and the enableScroll state; driver must be non-null here.
     */
    @Override
    protected void info(StringBuilder s) {
        super.info(s);
        s.append("<td>&nbsp;").append(driver.getClass().getSimpleName()).append(' ').append(driver.getMajorVersion()).append('.').append(driver.getMinorVersion()).append(" (");
        s.append("enableScroll: ").append(enableScroll);
        s.append(")&nbsp;</td>");
    }


    /**
     * Applies a schema batch and records the new version. The version key is moduleName +
     * "_VERSION", or "VERSION" without a module, so module "shop" gives "shop_VERSION". After the
     * private executeSql, the key is set in configProperties, a created or updated message is
     * logged and added to the instance's user information, and true is returned. These steps run
     * whatever the private call returns, pretend mode included.
     */
    protected boolean executeSql(String moduleName, String version, Properties configProperties, SQLBatch batch, boolean pretend, boolean insert) throws PalioException {
        final String configKeyForVersion;
        if (moduleName != null)
            configKeyForVersion = moduleName + "_VERSION";
        else
            configKeyForVersion = "VERSION";

        executeSql(configKeyForVersion, version, batch, pretend, insert);

        configProperties.setProperty(configKeyForVersion, version);

        StringBuilder builder = new StringBuilder();
        builder.append("Database ");
        if (moduleName != null)
            builder.append(moduleName).append(' ');
        builder.append((insert) ? "created of version " : "updated successful to version ");
        builder.append(version);
        String message = builder.toString();

        log(message);
        Instance.userInformation.get(instance.getName()).addInfo(message);

        return true;
    }


    /**
     * Logs the whole batch, then either stops and returns false in pretend mode, or runs each
     * statement in order through its own write(String) call, which brings that method's retry and
     * logging.
     */
    private boolean executeSql(String configKeyForVersion, String version, SQLBatch batch, boolean pretend, boolean insert) throws PalioException {
        log("\n----------------------------------------------------------------------------------------------------------");
        log("\nBellow SQL commands will be executed to update to version " + version + " --------------------------------");

        // The version row, an insert into P_CONFIG for a new database and an update otherwise, is
        // added last. Because a failing write throws and stops the loop, the stored version
        // changes only after every earlier statement has run.
        batch.add((insert) ? "insert into P_CONFIG (name, value) values ('" + configKeyForVersion + "', '" + version + "')" : "update P_CONFIG set value='" + version + "' where name ='"  + configKeyForVersion + '\'');
        String updateSql = batch.toString();

        log(updateSql);

        if (pretend) {
            log("No execute. Pretend option enabled.");
            return false;
        }
        else {
            log("Starting to execute");

            for (String sql : batch.getSqls())
                write(sql);
            return true;
        }
    }


    /**
     * Convenience forms that read every row from row 1 with no row-count parameter.
     */
    @Override
    public final LinkedList read(String query) throws PalioException {
        return read(query, null, null, 1, Integer.MAX_VALUE, null, RESULT_Normal);
    }


    @Override
    public final LinkedList read(String query, Object[] params) throws PalioException {
        return read(query, params, null, 1, Integer.MAX_VALUE, null, RESULT_Normal);
    }


    @Override
    public final LinkedList read(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return read(query, params, outTypeParams, 1, Integer.MAX_VALUE, null, RESULT_Normal);
    }


    /**
     * Deprecated forms unbox start and count directly, so both must be non-null, unlike the
     * Long/Long overloads that default null values.
     */
    @Override
    @Deprecated
    public final LinkedList read(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, null, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }


    @Override
    @Deprecated
    public final LinkedList read(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }


    @Override
    @Deprecated
    public final LinkedList read(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, outTypeParams, start.longValue(), count.intValue(), paramNameRowCount, RESULT_Normal);
    }


    /**
     * PalioCode convenience forms that run code for every row from row 1.
     */
    @Override
    public final void read(String rowParamName, String query, PalioCode code) throws PalioException {
        read(rowParamName, query, null, null, 1, Integer.MAX_VALUE, code);
    }


    @Override
    public final void read(String rowParamName, String query, Object[] params, PalioCode code) throws PalioException {
        read(rowParamName, query, params, null, 1, Integer.MAX_VALUE, code);
    }


    @Override
    public final void read(String rowParamName, String query, Object[] params, Object[] outTypeParams, PalioCode code) throws PalioException {
        read(rowParamName, query, params, outTypeParams, 1, Integer.MAX_VALUE, code);
    }


    /**
     * start and count are unboxed to reach the long/int overload, so null for either throws
     * NullPointerException.
     */
    @Override
    @Deprecated
    public final void read(String rowParamName, String query, Long start, Integer count, PalioCode code) throws PalioException {
        read(rowParamName, query, null, null, start, count, code);
    }


    @Override
    @Deprecated
    public final void read(String rowParamName, String query, Object[] params, Long start, Integer count, PalioCode code) throws PalioException {
        read(rowParamName, query, params, null, start, count, code);
    }


    /**
     * Closure convenience forms that pass every row from row 1 to code.
     */
    @Override
    public final void read(String query, Closure code) throws PalioException {
        read(query, null, null, 1, Integer.MAX_VALUE, code);
    }

    @Override
    public final void read(String query, Object[] params, Closure code) throws PalioException {
        read(query, params, null, 1, Integer.MAX_VALUE, code);
    }


    @Override
    public final void read(String query, Object[] params, Object[] outTypeParams, Closure code) throws PalioException {
        read(query, params, outTypeParams, 1, Integer.MAX_VALUE, code);
    }


    /**
     * As with the PalioCode forms, start and count are unboxed, so neither may be null.
     */
    @Override
    @Deprecated
    public final void read(String query, Long start, Integer count, Closure code) throws PalioException {
        read(query, null, null, start, count, code);
    }


    @Override
    @Deprecated
    public final void read(String query, Object[] params, Long start, Integer count, Closure code) throws PalioException {
        read(query, params, null, start, count, code);
    }


    /**
     * Map forms that read every row from row 1, each as a HashMap keyed by column label.
     */
    @Override
    public final LinkedList readAsMaps(String query) throws PalioException {
        return read(query, null, null, 1, Integer.MAX_VALUE, null, RESULT_HashMap);
    }


    @Override
    public final LinkedList readAsMaps(String query, Object[] params) throws PalioException {
        return read(query,  params, null, 1, Integer.MAX_VALUE, null, RESULT_HashMap);
    }


    @Override
    public final LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams) throws PalioException {
        return read(query,  params, outTypeParams, 1, Integer.MAX_VALUE, null, RESULT_HashMap);
    }


    /**
     * Deprecated map forms unbox start and count, so both must be non-null.
     */
    @Override
    @Deprecated
    public final LinkedList readAsMaps(String query, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, null, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }


    @Override
    @Deprecated
    public final LinkedList readAsMaps(String query, Object[] params, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, null, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }


    /**
     * This non-deprecated form also unboxes start and count and does not default null values.
     */
    @Override
    public final LinkedList readAsMaps(String query, Object[] params, Object[] outTypeParams, Long start, Integer count, String paramNameRowCount) throws PalioException {
        return read(query, params, outTypeParams, start.longValue(), count.intValue(), paramNameRowCount, RESULT_HashMap);
    }


    /**
     * readLine with no params or output types, so every column is resolved from metadata.
     */
    @Override
    public final Object[] readLine(String query) throws PalioException {
        return readLine(query, null, null);
    }


    @Override
    public final Object[] readLine(String query, Object[] params) throws PalioException {
        return readLine(query, params, null);
    }


    /**
     * readLineAsMap with no params or output types, so every column is resolved from metadata.
     */
    @Override
    public final HashMap readLineAsMap(String query) throws PalioException {
        return readLineAsMap(query, null, null);
    }


    @Override
    public final HashMap readLineAsMap(String query, Object[] params) throws PalioException {
        return readLineAsMap(query, params, null);
    }
}
