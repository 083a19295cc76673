/*
 * Adapts the SQL connector base to Oracle: the JDBC driver is loaded once in a static block, and
 * each instance uses it with Oracle schema generation and a keep-alive query. Connection setup
 * sets the statement cache size, and fetch sizes are capped. Java classes map to SQL type codes,
 * and the mapping depends on the driver's major version. CLOB and BLOB content is written through
 * wrapping streams that count what was written and, on close, run dbms_lob.trim so that leftover
 * old content past that length is removed.
 */
package palio.connectors;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.OracleSQLGenerator;

class OracleConnector extends SQLPalioConnector {
    /**
     * Shared by all instances; stays null when the driver class is missing or fails to load.
     */
    private static Driver connDriver;
    private boolean forceLongForUnsetNumberPrecision;

    static {
        try {
            // get the driver for ORACLE
            connDriver = (Driver) (Class.forName("oracle.jdbc.driver.OracleDriver").newInstance());
            Logger.info("Loaded ORACLE Driver.");
        } catch (ClassNotFoundException cnfe) {
            // Class not found,KO
            Logger.info("No ORACLE Driver.");
        } catch (Exception e) {
            // Generic Exception, KO
            Logger.error("ORACLE Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            // A null driver yields false rather than an exception, so a missing driver just means
            // no URL is accepted.
            return (connDriver != null) && (connDriver.acceptsURL(URL));
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public OracleConnector(String url, Properties properties) {
        // The DataTablespace and IndexTablespace properties pass straight to the generator and may
        // be null if unset.
        super(url, properties, new OracleSQLGenerator(
                properties.getProperty("DataTablespace"), properties.getProperty("IndexTablespace")));
        driver = connDriver;
        refreshSQL = "select sysdate from dual";
    }

    public int getType() {
        return 1;
    }

    protected void setFetchSize(SQLConnection conn, Statement stat, int count) throws SQLException {
        // Integer.MAX_VALUE is read as no limit and replaced by 100; any smaller count, e.g. 50,
        // is used as given.
        stat.setFetchSize(count < Integer.MAX_VALUE ? count : 100);
    }

    protected void newConnectionInit(java.sql.Connection connection) throws SQLException {
        if (preparedStatementCacheSize > -1)
            ((OracleConnection) connection).setStatementCacheSize(preparedStatementCacheSize);
        ((OracleConnection) connection).getStatementCacheSize();
    }

    protected final int resolveJavaType(Class javaClass, boolean inInsertUpdate) {
        // With a newer driver, every insert/update parameter gets the String code whatever its
        // class.
        if (driver.getMajorVersion() > 1 && inInsertUpdate)
            return 1;
        if (javaClass == null) {
            // A null class means no value type is known; newer drivers get Types.NULL, older ones
            // fall back to the String code.
            if (driver.getMajorVersion() > 1)
                return Types.NULL;
            else
                return 1;
        } else if (javaClass == String.class)
            return 1;
        else if (javaClass == Timestamp.class)
            return 93;
        else if (javaClass == Long.class)
            return 2;
        else if (javaClass == BigDecimal.class)
            return 2;
        else if (javaClass == Clob.class)
            return 2005;
        else if (javaClass == Blob.class)
            return 2004;
        else if (javaClass == byte[].class)
            return -3;
        else if (javaClass == Boolean.class)
            return Types.BOOLEAN;
        else
            return 1111;
    }

    /**
     * Returns true only when the driver's major version is 1 or lower.
     */
    public boolean needWriteLob() {
        // drivers newer than version 1 need no explicit LOB writing
        if (driver.getMajorVersion() > 1)
            return false;
        return true;
    }

    protected void writeClob(Clob clob, String body) throws SQLException, IOException {
        // direct approach, using character stream
        Writer out = new BufferedWriter(trimmingWriter(clob, ((CLOB) clob).getCharacterOutputStream()));
        try {
            out.write(body);
            out.flush();
        } finally {
            // Close must run even on failure, because the trim to the written length happens only
            // inside close.
            out.close();
        }
    }

    protected void writeBlob(Blob blob, byte[] body) throws SQLException, IOException {
        // direct approach, using binary stream
        OutputStream out = new BufferedOutputStream(trimmingOutputStream(blob, ((BLOB) blob).getBinaryOutputStream()));
        try {
            out.write(body);
            out.flush();
        } finally {
            out.close();
        }
    }

    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException {
        // direct approach, using binary stream
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(trimmingOutputStream(blob,
                ((BLOB) blob).getBinaryOutputStream())));
        try {
            out.writeObject(body);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Gets sequence.
     * 
     * @param sequenceName
     *                name of sequence to fetch
     * @return next value from sequence
     * @throws PalioException
     *                 exception thrown
     */
    public Long getSequence(String sequenceName) throws PalioException {
        // Yields the first column of the single row read as Long, i.e. the next sequence value.
        return (Long) readLine("select " + sequenceName + ".nextval from dual", null, new Object[] { Long.class })[0];
    }

    private static CallableStatement getTrimStatement(Connection connection) throws SQLException {
        // A new call is prepared on every trim; the caller closes it.
        return connection.prepareCall("BEGIN dbms_lob.trim(:p_lob, :p_length); END;");
    }

    private static void trim(Object lob, long totalLen) throws IOException {
        // LOBs have to be trimmed to the written length
        CallableStatement trimStatement = null;
        try {
            Connection connection;
            // Any LOB that is not a CLOB is cast to BLOB, so other types would fail with a
            // ClassCastException here.
            if (lob instanceof CLOB)
                connection = ((CLOB) lob).getJavaSqlConnection();
            else
                connection = ((BLOB) lob).getJavaSqlConnection();
            trimStatement = getTrimStatement(connection);
            trimStatement.setObject(1, lob);
            trimStatement.setLong(2, totalLen);
            trimStatement.executeUpdate();
        } catch (SQLException ex) {
            // SQLException is rewrapped, keeping only its message, so trim can be thrown from
            // stream close().
            throw new IOException(ex.getMessage());
        } finally {
            // A failure to close the statement is swallowed so it cannot hide the trim result.
            if (trimStatement != null)
                try {
                    trimStatement.close();
                } catch (SQLException e) {
                }
        }
    }

    static OutputStream trimmingOutputStream(final Object lob, final OutputStream out) {
        return new OutputStream() {
            long totalLen = 0;

            public void close() throws IOException {
                // The underlying stream is closed first so every byte is in the LOB before it is
                // cut; e.g. writing 10 bytes over 40 old bytes leaves 10.
                out.close();
                trim(lob, totalLen);
            }

            public void flush() throws IOException {
                out.flush();
            }

            public void write(int b) throws IOException {
                out.write(b);
                totalLen++;
            }

            // OutputStream.write(byte[]) delegates here, so both array writes are counted once.
            public void write(byte[] buf, int off, int len) throws IOException {
                out.write(buf, off, len);
                totalLen += len;
            }
        };
    }

    static Writer trimmingWriter(final Object lob, final Writer out) {
        return new Writer() {
            // CLOBS
            long totalLen = 0;

            public void close() throws IOException {
                out.close();
                trim(lob, totalLen);
            }

            public void flush() throws IOException {
                out.flush();
            }

            // Writer's other write methods route through this one, so the char count covers them
            // too.
            public void write(char cbuf[], int off, int len) throws IOException {
                out.write(cbuf, off, len);
                totalLen += len;
            }
        };
    }

}
