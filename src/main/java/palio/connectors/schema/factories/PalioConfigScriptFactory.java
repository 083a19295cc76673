package palio.connectors.schema.factories;

import static palio.connectors.schema.TableColumnDataType.v;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;

/**
 * <p>
 * Script factory of the configuration table P_CONFIG (NAME, VALUE), which holds the database
 * version ("VERSION", "&lt;MODULE&gt;_VERSION") and the instance settings stored in the database.
 * </p>
 * <hr>
 */
public class PalioConfigScriptFactory extends AutomaticScriptFactory {

	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return new SchemaUpdateHints();
	}

	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		DatabaseSchema schema = new DatabaseSchema();
		Table table = schema.createTable("P_CONFIG");
		table.addPrimaryColumn("NAME", v(64), "PCon_Nam_PK");
		table.addColumn("VALUE", v(256), false, null);
		return schema;
	}

	@Override
	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
		/* The version rows are written by the update itself; nothing else is inserted */
	}
}
