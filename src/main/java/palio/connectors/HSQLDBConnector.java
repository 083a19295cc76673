package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.HSQLDBGenerator;

/**
 * HSQLDB connector (org.hsqldb.jdbc.JDBCDriver, URLs jdbc:hsqldb:...), used in memory by the
 * admin instance.
 */
public class HSQLDBConnector extends SQLPalioConnector {

    /**
     * Loaded once for the class; stays null when the driver is not on the classpath, and
     * acceptsURL then rejects every URL.
     */
    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("org.hsqldb.jdbc.JDBCDriver").newInstance();
            Logger.info("Loaded HSQLDB Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No HSQLDB Driver.");
        } catch (Exception e) {
            Logger.error("HSQLDB Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public HSQLDBConnector(String url, Properties properties) {
        super(url, properties, new HSQLDBGenerator());
        driver = connDriver;
        if (refreshSQL == null)
            refreshSQL = "values (1)";
    }

    public int getType() {
        return HSQL;
    }
}
