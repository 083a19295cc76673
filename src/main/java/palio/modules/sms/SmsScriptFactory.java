/*
 * Declares the sms module's database layout by handing the schema framework an inner schema class,
 * with empty update hints and no seed rows. The inner class defines a messages table and a
 * recipients table linked to it by a foreign key, then resolves references once both exist. The
 * DAO's SQL depends on these table and column names, so a rename here must be matched there.
 */
package palio.modules.sms;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;

/**
 * Sms module database schema factory.
 */
public final class SmsScriptFactory extends AutomaticScriptFactory {
	/**
	 * Returns empty hints whatever fromVersion is, so upgrades get no extra guidance from this
	 * factory.
	 */
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        return new SchemaUpdateHints();
    }
	
    /**
     * The schema constructor uses neither flag nor version, so every call yields the same layout.
     */
    protected DatabaseSchema createSchema(boolean utf8BD, int toVersion) {
        return new SnmpSchema(utf8BD, toVersion);
    }
    
  
    
    /**
     * Left empty, so schema creation or upgrade inserts no rows.
     */
    public void insertContent(SQLConnector connector, int fromVersion) 
        throws PalioException {

    }
    
    
    private class SnmpSchema extends DatabaseSchema {
        public SnmpSchema(boolean utf8DB, int version) {
        	
            // The DAO draws IDs from sequences named SMS_MESSAGES_S and SMS_MESSAGE_RECIPIENTS_S,
            // so sequence naming here must stay in step with those strings.
            Table smsMessagesTable = createTableAndSequence("SMS_MESSAGES");
            smsMessagesTable.addPrimaryColumn("ID", TableColumnDataType.n(12), "PK_SMS_MESSAGES");
            smsMessagesTable.addColumn("SUBJECT", TableColumnDataType.v(250), false, null);
            smsMessagesTable.addColumn("CONTENT", TableColumnDataType.v(4000), true, null);
            // Holds the message type code written by the DAO, so codes must fit in 10 characters.
            smsMessagesTable.addColumn("TYPE", TableColumnDataType.v(10), true, null);
            smsMessagesTable.addColumn("CREATE_DATE", TableColumnDataType.d(), true, null);
            smsMessagesTable.addColumn("SENDER", TableColumnDataType.v(255), false, null);
            smsMessagesTable.addColumn("DELIVERY_DATE", TableColumnDataType.d(), false, null);
            // Not set by the insert; the DAO fills it later through its error-code update.
            smsMessagesTable.addColumn("ERROR_CODE", TableColumnDataType.v(255), false, null);
            
            Table smsMessageRecipientsTable = createTableAndSequence("SMS_MESSAGE_RECIPIENTS");
            smsMessageRecipientsTable.addPrimaryColumn("ID", TableColumnDataType.n(12), "PK_SMS_MESSAGE_RECIPIENTS");
            // Links each recipient row to its parent message, so a message row must exist before
            // its recipients are inserted.
            smsMessageRecipientsTable.addForeignColumn("MESSAGE_ID", TableColumnDataType.n(12),
                 "SmsRec_MesId_FK", smsMessagesTable, true, true);
            smsMessageRecipientsTable.addColumn("PHONE_NUMBER", TableColumnDataType.v(50), true, null);
            // These two columns start empty and are set after sending; status updates later find
            // rows by provider ID.
            smsMessageRecipientsTable.addColumn("PROVIDER_ID", TableColumnDataType.v(255), false, null);
            smsMessageRecipientsTable.addColumn("STATUS", TableColumnDataType.v(50), false, null);
            
            // Runs after both tables are defined so the foreign column can refer to the messages
            // table.
            updateReferences();
        }
    }
}
