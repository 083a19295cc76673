/*
 * Connects PALIO to Sybase through the jConnect JDBC driver, which is loaded by reflection once,
 * when the class is loaded. If the driver is absent, acceptsURL answers false for every URL. The
 * constructor plugs that driver and a "select 1" refresh query into the inherited SQL connector.
 * resolveJavaType maps parameter classes to JDBC type codes.
 */
package palio.connectors;

import java.math.BigDecimal;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.SybaseSQLGenerator;

/**
 * Sybase Database connector.
 * This connector is based on jConnect Sybase Driver (com.sybase.jdbc3.jdbc.SybDriver)
 */
public class SybaseConnector extends SQLPalioConnector {

    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("com.sybase.jdbc3.jdbc.SybDriver").newInstance();
            Logger.info("Loaded jConnect Sybase Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No jConnect Sybase Driver.");
        } catch (Exception e) {
            Logger.error("jConnect Sybase Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            // The driver's SQLException is rethrown as a PalioException.
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch(SQLException e) {
            throw new PalioException(e);
        }
    }

    public SybaseConnector(String url, Properties properties) {
        super(url, properties, new SybaseSQLGenerator());
        driver = connDriver;
        refreshSQL = "select 1";
    }
    
    public int getType() {
        return SYBASE;
    }

    @Override
    protected final int resolveJavaType(Class javaClass, boolean function) {
        // Classes are compared by identity, so only these exact classes get a specific type.
        // Integer, java.util.Date or any subclass falls through to Types.OTHER.
        if (javaClass == null) {
            return Types.NULL;
        } else if (javaClass == String.class) {
            return Types.VARCHAR;
        } else if (javaClass == Timestamp.class) {
            return Types.TIMESTAMP;
        } else if (javaClass == Long.class) {
            return Types.BIGINT;
        } else if (javaClass == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (javaClass == byte[].class) {
            return Types.VARBINARY;
        } else {
            return Types.OTHER;
        }
    }
}
