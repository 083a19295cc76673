package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MS SQL Server 2000 connector (com.microsoft.jdbc.sqlserver.SQLServerDriver, URLs
 * jdbc:microsoft:sqlserver://...). Without that driver the connector is only chosen by class,
 * and then connects through whatever driver DriverManager finds for the URL.
 */
public class MSSQL2kConnector extends MSSQLConnector {

    /**
     * Loaded once for the class; stays null when the driver is not on the classpath, and
     * acceptsURL then rejects every URL.
     */
    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver").newInstance();
            Logger.info("Loaded MS SQL Server 2000 Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No MS SQL Server 2000 Driver.");
        } catch (Exception e) {
            Logger.error("MS SQL Server 2000 Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public MSSQL2kConnector(String url, Properties properties) {
        super(url, properties);
        driver = connDriver;
    }
}
