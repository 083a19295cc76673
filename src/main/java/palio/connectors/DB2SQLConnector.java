/*
 * SQL connector for DB2. The driver is loaded once when the class initializes and is shared by
 * every instance. Each instance reads its properties to set the refresh statement, an optional
 * init statement, scrolling and the schema generator. It also maps Java classes to JDBC type
 * codes, writes LOB values at the first position, and fetches sequence values through a one-row
 * select against SYSIBM.SYSDUMMY1.
 */
package palio.connectors;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.config.ConfigurationUtils;
import palio.connectors.schema.generators.DB2SQLGenerator;

public class DB2SQLConnector extends SQLPalioConnector
{
    /**
     * Stays null when the driver class cannot be found; acceptsURL then answers false for every
     * URL.
     */
    private static Driver connDriver;

    static
    {
        try
        {
            connDriver = (Driver)(Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance());
            Logger.info("Loaded DB2SQL Driver.");
        }
        catch(ClassNotFoundException e)
        {
           // An absent driver is logged at info level, while any other loading failure is logged
           // as an error with its stack trace.
           Logger.info("No DB2SQL Driver.");
        }
        catch(Exception e)
        {
            Logger.error("DB2SQL Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    /**
     * Returns false without consulting a driver when none was loaded. An SQLException from the
     * driver is wrapped in PalioException.
     */
    public static boolean acceptsURL(String URL) throws PalioException
    {
        try
        {
            return (connDriver != null) && connDriver.acceptsURL(URL);
        }
        catch(SQLException e)
        {
            throw new PalioException(e);
        }
    }

    public DB2SQLConnector(String url, Properties properties)
    {
        super(url, properties, null);
        this.driver = connDriver;
        this.enableScroll = false;
        this.refreshSQL = "select current timestamp from SYSIBM.SYSDUMMY1";
        // When DB2-ZOS parses as true, this sets the STD rules statement as the init SQL and marks
        // the database as UTF-8. That flag is also passed to the generator below.
        if(ConfigurationUtils.parseBoolean(properties.getProperty("DB2-ZOS")))
        {
            this.initSQL = "SET CURRENT RULES = 'STD'";
            this.utf8DB = true;
        }
        this.setGenerator(new DB2SQLGenerator(
            ConfigurationUtils.parseBoolean(properties.getProperty("DB2TabLenExt")), utf8DB));
    }

    public int getType()
    {
        return 7;
    }

    /**
     * Null and String both map to CHAR, and Long and BigDecimal both map to INTEGER. Any class not
     * listed falls through to OTHER, and the function flag is never consulted.
     */
    protected final int resolveJavaType(Class javaClass, boolean function)
    {
        if(javaClass == null)
            return Types.CHAR;
        if(javaClass == String.class)
            return Types.CHAR;
        if(javaClass == Timestamp.class)
            return Types.TIMESTAMP;
        if(javaClass == Long.class)
            return Types.INTEGER;
        if(javaClass == BigDecimal.class)
            return Types.INTEGER;
        if(javaClass == Clob.class)
            return Types.CLOB;
        if(javaClass == Blob.class)
            return Types.BLOB;
        if(javaClass == byte[].class)
            return Types.BINARY;
        else
            return Types.OTHER;
    }

    public boolean needWriteLob()
    {
        return false;
    }

    protected void writeClob(Clob clob, String body) throws SQLException
    {
        clob.setString(1L, body);
    }

    protected void writeBlob(Blob blob, byte[] body) throws SQLException
    {
        blob.setBytes(1L, body);
    }

    /**
     * Java-serializes the object into the blob starting at its first byte. The finally block
     * closes the stream even when writeObject throws.
     */
    protected void writeBlob(Blob blob, Object body) throws SQLException, IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(blob.setBinaryStream(1L));
        try
        {
            out.writeObject(body);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The sequence name is placed directly into the SQL text. Column 0 of the single returned row
     * is read as a Long; for example, sequence S runs select next value for S from
     * SYSIBM.SYSDUMMY1.
     */
    public Long getSequence(String sequenceName) throws PalioException
    {
        return (Long)readLine("select next value for " + sequenceName + " from SYSIBM.SYSDUMMY1", null, new Object[] {
            Long.class
        })[0];
    }

}
