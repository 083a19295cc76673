package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;
import palio.connectors.schema.generators.PostgreSQLGenerator;

/**
 * PostgreSQL connector (org.postgresql.Driver, URLs jdbc:postgresql://...).
 */
public class PostgreSQLConnector extends SQLPalioConnector {

    /**
     * Loaded once for the class; stays null when the driver is not on the classpath, and
     * acceptsURL then rejects every URL.
     */
    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("org.postgresql.Driver").newInstance();
            Logger.info("Loaded PostgreSQL Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No PostgreSQL Driver.");
        } catch (Exception e) {
            Logger.error("PostgreSQL Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch (SQLException e) {
            throw new PalioException(e);
        }
    }

    public PostgreSQLConnector(String url, Properties properties) {
        super(url, properties, new PostgreSQLGenerator());
        driver = connDriver;
        if (refreshSQL == null)
            refreshSQL = "select 1";
    }

    public int getType() {
        return POSTGRESQL;
    }

    /**
     * The driver fetches rows in portions of the fetch size only outside autocommit, so a read on
     * a pooled (not dedicated) connection switches autocommit off; the read's end switches it on
     * again.
     */
    @Override
    protected void setFetchSize(SQLConnection conn, Statement stat, int count) throws SQLException {
        super.setFetchSize(conn, stat, count);
        if (!conn.isDedicated())
            conn.getConnection().setAutoCommit(false);
    }
}
