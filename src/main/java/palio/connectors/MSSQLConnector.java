package palio.connectors;

import java.util.Properties;

import palio.connectors.schema.generators.MSSQLGenerator;

public abstract class MSSQLConnector extends SQLPalioConnector {

  public MSSQLConnector(String url, Properties properties) {
    super(url, properties, new MSSQLGenerator());
    // The refresh query reads no table, so it needs only a live connection.
    refreshSQL = "select getdate()";
  }

  public int getType() {
    return 4;
  }

  // Reads the current value of the named sequence from P_SEQUENCES, locking the row for update
  protected static String increaseSequenceSQL = "select value from P_SEQUENCES with (updlock) where name=?";

}
