package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MS SQL Server connector over the jTDS driver (net.sourceforge.jtds.jdbc.Driver, URLs
 * jdbc:jtds:sqlserver://...).
 */
public class JTDSConnector extends MSSQLConnector {

    /**
     * Loaded once for the class; stays null when the driver is not on the classpath, and
     * acceptsURL then rejects every URL.
     */
    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            Logger.info("Loaded jTDS Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No jTDS Driver.");
        } catch (Exception e) {
            Logger.error("jTDS Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public JTDSConnector(String url, Properties properties) {
        super(url, properties);
        driver = connDriver;
    }

    public int getType() {
        return JTDS;
    }
}
