/*
 * Defines a single P_SYNCHRONIZATION_LOGS table and its sequence, with no update hints and no seed
 * rows.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

public class SynchronizationLoggingFactory extends AutomaticScriptFactory {

    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        return new SchemaUpdateHints();
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8db, int toVersion) {
        // Builds a plain DatabaseSchema directly, so the table and its sequence are added by two
        // separate calls.
        DatabaseSchema schema = new DatabaseSchema();
        Table table = schema.createTable("P_SYNCHRONIZATION_LOGS");
        // The sequence under the name Instance asks for: the P_SEQUENCES lookup compares names exactly.
        schema.addSequence("p_synchronization_logs_s");
        table.addPrimaryColumn("ID", TableColumnDataType.n(10), "PSyncLogs_Id_PK");
        table.addColumn("EXECUTION_DATE", TableColumnDataType.d(), false, null);
        // STATUS is a one-character varchar rather than the c(1) type used for status columns in
        // the newsletter tables.
        table.addColumn("STATUS", TableColumnDataType.v(1), false, null);
        table.addColumn("LOG", TableColumnDataType.clob(), false, null);
        return schema;
    }

    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
    }
    
}
