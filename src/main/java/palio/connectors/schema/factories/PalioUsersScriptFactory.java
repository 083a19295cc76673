/*
 * Supplies the Palio users schema through the PalioScriptFactory base, with every part switched on
 * for normal creation and a caller-chosen subset for live updates. generateLiveUpdateScript builds
 * the selected schema and has AutomaticScriptGenerator write the update SQL into the caller's
 * batch with the connector's generator.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.SQLPalioConnector;
import palio.connectors.schema.AutomaticScriptGenerator;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.ScriptGenerationConfiguration;
import palio.connectors.schema.generators.AbstractSQLGenerator;

public class PalioUsersScriptFactory extends PalioScriptFactory {

    /**
     * Returns empty hints for every fromVersion.
     */
    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        SchemaUpdateHints hints = new SchemaUpdateHints();
        return hints;
    }

    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
    }

    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        // toVersion is not passed on, and all five flags are true, so users, sessions, regions,
        // roles and global params are all included.
        return createSchema(utf8DB, true, true, true, true, true);
    }
    
    public void generateLiveUpdateScript(SQLPalioConnector connector, SQLBatch batch, boolean utf8DB, 
            boolean users, boolean sessions, boolean regions, 
            boolean roles, boolean globalParams, ScriptGenerationConfiguration configuration) throws PalioException { 
        AbstractSQLGenerator generator = connector.getGenerator();
        DatabaseSchema finalSchema = createSchema(utf8DB, users, sessions, regions, roles, globalParams);
        // Only the target schema, generator, batch, hints and configuration are supplied, and the
        // other two arguments are null. The hints come from createUpdateHints(0), which here are
        // always empty.
        AutomaticScriptGenerator.generateUpdateScript(null, finalSchema, null, 
                generator, batch, createUpdateHints(0), configuration);
    }
}
