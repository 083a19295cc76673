package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MS SQL Server 2005 and later connector (com.microsoft.sqlserver.jdbc.SQLServerDriver, URLs
 * jdbc:sqlserver://...).
 */
public class MSSQL2k5Connector extends MSSQLConnector {

    /**
     * Loaded once for the class; stays null when the driver is not on the classpath, and
     * acceptsURL then rejects every URL.
     */
    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
            Logger.info("Loaded MS SQL Server 2005 Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No MS SQL Server 2005 Driver.");
        } catch (Exception e) {
            Logger.error("MS SQL Server 2005 Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public MSSQL2k5Connector(String url, Properties properties) {
        super(url, properties);
        driver = connDriver;
    }
}
