/*
 * Loads the MySQL JDBC driver once, when the class initialises, into a static field. acceptsURL
 * asks that driver whether it handles a URL, and every MySQLConnector uses it as its driver.
 */
package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

public class MySQLConnector extends SQLPalioConnector {

  private static Driver connDriver = null;

  static {
    try {
      // Try to load driver for MySQL
      connDriver = (Driver) java.lang.Class.forName("com.mysql.jdbc.Driver").newInstance();
      Logger.info("Loaded MySQL Driver.");
    } catch (ClassNotFoundException e) {
      Logger.info("No MySQL Driver.");
    } catch (Exception e) {
      Logger.error("MySQL Driver loading error: " + palio.modules.Error.stackTraceToString(e));
    }
  }

  public static final boolean acceptsURL(String URL) throws PalioException {
    try {
      return connDriver != null && connDriver.acceptsURL(URL);
    } catch (SQLException e) {
      // An SQLException from the driver's URL check reaches callers wrapped as PalioException.
      throw new PalioException(e);
    }
  }

  // Implementation
  public MySQLConnector(String url, Properties properties) {
    super(url, properties, null);
    // Set the connection driver
    driver = connDriver;
  }

  public int getType() {
    return 9;
  }
}
