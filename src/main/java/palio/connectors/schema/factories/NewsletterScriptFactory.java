/*
 * Describes the newsletter tables (groups, media, messages, panels, subscribers, a send log,
 * layout templates and content templates, plus three link tables) as a DatabaseSchema that
 * createSchema hands back to the AutomaticScriptFactory base. The NewsletterSchema constructor
 * declares every table in a fixed order and then calls updateReferences once. Each table helper
 * creates one named table and adds its columns. Foreign columns name their target table and column
 * as strings, and their numeric widths match the target primary keys. No update hints or seed rows
 * are supplied, so the table definitions are all this factory contributes.
 */
package palio.connectors.schema.factories;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;
import palio.connectors.schema.TableColumnDataType;

public final class NewsletterScriptFactory extends AutomaticScriptFactory {

    /**
     * Returns a new, empty hints object for every fromVersion, so no version-specific upgrade
     * guidance is given.
     */
    @Override
    protected SchemaUpdateHints createUpdateHints(int fromVersion) {
        SchemaUpdateHints hints = new SchemaUpdateHints();
        return hints;
    }

    /**
     * Both utf8DB and toVersion are passed straight to the inner schema's constructor.
     */
    @Override
    protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
        return new NewsletterSchema(utf8DB, toVersion);
    }

    /**
     * Inserts no rows, so the newsletter tables start empty.
     */
    @Override
    public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
    }

    /**
     * A non-static inner class, so each schema instance belongs to the factory that created it.
     */
    private class NewsletterSchema extends DatabaseSchema {

        public NewsletterSchema(boolean utf8DB, int version) {
            // Tables are referred to by name, so a table may point at one declared later:
            // NL_GROUPS references NL_TEMPLATES, which is only added by nlTemplates further down.
            nlGroups();
            nlMedia();
            nlMessages();
            nlPanels();
            nlMessageGroups();
            nlSubscribers();
            nlSubscriberGroups();
            nlMessagesLog();
            nlTemplates();

            nlContentTemplates();
            nlGroupContentTemplates();

            // Called once, after all eleven tables are in the schema, so every foreign column
            // added above, including the forward reference to NL_TEMPLATES, names a table that
            // already exists when references are updated.
            updateReferences();
        }

        private void nlGroups() {
	        Table table = createTableAndSequence("NL_GROUPS");
	        // The n(8) ID is matched by the n(8) GROUP_ID columns in NL_MESSAGE_GROUPS,
	        // NL_SUBSCRIBER_GROUPS and NL_GROUP_CONTENT_TEMPLATES, so changing this width means
	        // changing those three as well.
	        table.addPrimaryColumn("ID", TableColumnDataType.n(8), "NlGro_Id_PK");
	        table.addColumn("Status", TableColumnDataType.c(1), true, null);
	        table.addColumn("Created_date", TableColumnDataType.d(), true, null);
	        table.addColumn("Deleted_date", TableColumnDataType.d(), false, null);
	        table.addColumn("Blocked_date", TableColumnDataType.d(), false, null);
	        // TEMPLATE_ID is n(4), matching the n(4) primary key that nlTemplates gives
	        // NL_TEMPLATES.
	        table.addForeignColumn("TEMPLATE_ID", TableColumnDataType.n(4), "NlGro_TemId_FK", "NL_TEMPLATES", "ID", false, null);
            table.addColumn("Name", TableColumnDataType.v(50), true, null);
            // The default is the NOW constant rather than quoted SQL text like the 'A' and 'N'
            // defaults elsewhere in this schema.
            table.addColumn("Last_sending_date", TableColumnDataType.d(), true, NOW);
        }
        
        private void nlMedia() {
	        Table table = createTableAndSequence("NL_MEDIA");
	        // NL_MEDIA has no foreign key to or from any other table declared here, and its binary
	        // Content goes in a blob column next to size, MIME type and file name.
	        table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlMed_Id_PK");
            table.addColumn("File_size", TableColumnDataType.n(8), false, null);
            table.addColumn("Mime_type", TableColumnDataType.v(255), false, null);
            table.addColumn("File_name", TableColumnDataType.v(50), false, null);
	        table.addColumn("Content", TableColumnDataType.blob(), false, null);
            // The default is passed as SQL text, so the single quotes are part of the Java string
            // itself.
            table.addColumn("Status", TableColumnDataType.c(1), true, "'A'");
        }
        
        private void nlMessages() {
	        Table table = createTableAndSequence("NL_MESSAGES");
	        // The n(6) ID is matched by the n(6) MESSAGE_ID columns in NL_MESSAGE_GROUPS and
	        // NL_MESSAGE_LOG.
	        table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlMes_Id_PK");
            table.addColumn("Status", TableColumnDataType.c(1), true, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Sent_date", TableColumnDataType.d(), false, null);
            table.addColumn("Sender", TableColumnDataType.v(256), true, null);
            table.addColumn("Title", TableColumnDataType.v(256), false, null);
            // Plain and HTML bodies are clob columns, with Raw_ versions of each stored alongside
            // them.
            table.addColumn("Content", TableColumnDataType.clob(), false, null);
            table.addColumn("Content_html", TableColumnDataType.clob(), false, null);
	        table.addColumn("Raw_content", TableColumnDataType.clob(), false, null);
	        table.addColumn("Raw_content_html", TableColumnDataType.clob(), false, null);
	        // Removed has the quoted literal 'N' as its default, while Status here has none.
	        table.addColumn("Removed", TableColumnDataType.c(1), false, "'N'");
        }
        
        private void nlPanels() {
	        Table table = createTableAndSequence("NL_PANELS");
	        // This n(6) ID is the target of all ten panel columns in NL_TEMPLATES, which are
	        // declared n(6) to match.
	        table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlPan_Id_PK");
            table.addColumn("Status", TableColumnDataType.c(1), true, null);
            table.addColumn("Content_type", TableColumnDataType.c(1), true, null);
	        table.addColumn("Name", TableColumnDataType.v(50), true, null);
	        table.addColumn("Content", TableColumnDataType.clob(), true, "''");
        }
        
        private void nlMessageGroups() {
	        // A link table between messages and groups, with no ID column of its own.
	        Table table = createTableAndSequence("NL_MESSAGE_GROUPS");
	        TableColumn pMessageId = table.addForeignColumn("MESSAGE_ID", TableColumnDataType.n(6), "NlMesGro_MesId_FK", "NL_MESSAGES", "ID", true, null);
	        TableColumn pGroupId = table.addForeignColumn("GROUP_ID", TableColumnDataType.n(8), "NlMesGro_GroId_FK", "NL_GROUPS", "ID", true, null);
            // The composite key over MESSAGE_ID and GROUP_ID lets a message be linked to a given
            // group at most once. It is set last because it takes the TableColumn objects returned
            // by the two addForeignColumn calls.
            table.setPrimaryMultiKey("NlMesGro_MesId_GroId_PK", pMessageId, pGroupId); 
        }
        
        private void nlSubscribers() {
	        Table table = createTableAndSequence("NL_SUBSCRIBERS");
	        // The n(8) ID matches the SUBSCRIBER_ID columns in NL_SUBSCRIBER_GROUPS and
	        // NL_MESSAGE_LOG.
	        table.addPrimaryColumn("ID", TableColumnDataType.n(8), "NlSub_Id_PK");
            table.addColumn("Status", TableColumnDataType.c(1), true, null);
            table.addColumn("Content_format", TableColumnDataType.c(1), true, null);
            table.addColumn("Type", TableColumnDataType.c(1), false, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Blocked_date", TableColumnDataType.d(), false, null);
            table.addColumn("Deleted_date", TableColumnDataType.d(), false, null);
            table.addColumn("Activation_date", TableColumnDataType.d(), false, null);
            // Branch_id is a plain n(4) column and is not declared as a foreign key, so no
            // constraint here ties it to another table.
            table.addColumn("Branch_id", TableColumnDataType.n(4), false, null);
            table.addColumn("Email_address", TableColumnDataType.v(256), true, null);
            table.addColumn("First_name", TableColumnDataType.v(32), false, null);
            table.addColumn("Last_name", TableColumnDataType.v(64), false, null);
            table.addColumn("Company", TableColumnDataType.v(128), false, null);
            table.addColumn("Phone_number", TableColumnDataType.v(32), false, null);
            table.addColumn("Activation_key", TableColumnDataType.v(49), false, null);
            table.addColumn("Fax", TableColumnDataType.v(32), false, null);
            table.addColumn("Address", TableColumnDataType.v(128), false, null);
            table.addColumn("City", TableColumnDataType.v(64), false, null);
            table.addColumn("Country", TableColumnDataType.v(64), false, null);
            table.addColumn("Postal_code", TableColumnDataType.v(32), false, null);            
        }
        
        private void nlSubscriberGroups() {
	        // A link table between subscribers and groups, whose primary key is only the pair of
	        // foreign columns.
	        Table table = createTableAndSequence("NL_SUBSCRIBER_GROUPS");
	        TableColumn pSubscriberId = table.addForeignColumn("SUBSCRIBER_ID", TableColumnDataType.n(8), "NlSubGro_SubId_FK", "NL_SUBSCRIBERS", "ID", true, null);
	        TableColumn pGroupId = table.addForeignColumn("GROUP_ID", TableColumnDataType.n(8), "NlSubGro_GroId_FK", "NL_GROUPS", "ID", true, null);         
            // The pair key lets a subscriber join a given group at most once.
            table.setPrimaryMultiKey("NlSubGro_SubId_GroId_PK", pSubscriberId, pGroupId);
        }
        
        private void nlMessagesLog() {
	        // Each row pairs one subscriber with one message under its own n(8) ID. Because the
	        // key is ID alone, the same subscriber and message pair may be logged more than once.
	        Table table = createTableAndSequence("NL_MESSAGE_LOG");
	        table.addPrimaryColumn("ID", TableColumnDataType.n(8), "NlMesLog_Id_PK");
            table.addColumn("Status", TableColumnDataType.c(1), true, null);
            table.addColumn("Created_date", TableColumnDataType.d(), true, null);
            table.addColumn("Sent_date", TableColumnDataType.d(), false, null);
            table.addForeignColumn("SUBSCRIBER_ID", TableColumnDataType.n(8), "NlMesLog_SubId_FK", "NL_SUBSCRIBERS", "ID", true, null);
            table.addForeignColumn("MESSAGE_ID", TableColumnDataType.n(6), "NlMesLog_MesId_FK", "NL_MESSAGES", "ID", true, null);
	        table.addColumn("MESSAGE", TableColumnDataType.v(1024), false, null);
        }
        
        private void nlTemplates() {
	        Table table = createTableAndSequence("NL_TEMPLATES");
	        // The n(4) ID is the target of NL_GROUPS.TEMPLATE_ID.
	        table.addPrimaryColumn("ID", TableColumnDataType.n(4), "NlTem_Id_PK");
            table.addColumn("Status", TableColumnDataType.c(1), true, null);
            // The ten columns from here to TXT_FOOTER each point at one NL_PANELS row for a text
            // or HTML slot. Each needs its own constraint name, since constraint names are not
            // shared between columns.
            table.addForeignColumn("TXT_HEADER", TableColumnDataType.n(6), "NlTem_TxtHea_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_HEADER", TableColumnDataType.n(6), "NlTem_HtmHea_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_FOOTER", TableColumnDataType.n(6), "NlTem_HtmFoo_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("TXT_SOUTH", TableColumnDataType.n(6), "NlTem_TxtSou_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_SOUTH", TableColumnDataType.n(6), "NlTem_HtmSou_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("TXT_NORTH", TableColumnDataType.n(6), "NlTem_TxttNor_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_EAST", TableColumnDataType.n(6), "NlTem_HtmEas_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_NORTH", TableColumnDataType.n(6), "NlTem_HtmNor_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("HTML_WEST", TableColumnDataType.n(6), "NlTem_HtmWes_FK", "NL_PANELS", "ID", false, null);
            table.addForeignColumn("TXT_FOOTER", TableColumnDataType.n(6), "NlTem_TxtFoo_FK", "NL_PANELS", "ID", false, null);
	        table.addColumn("Name", TableColumnDataType.v(50), true, null);
        }

        private void nlContentTemplates() {
            Table table = createTableAndSequence("NL_CONTENT_TEMPLATES");
            // The n(6) ID is matched by CONTENT_TEMPLATE_ID in NL_GROUP_CONTENT_TEMPLATES.
            table.addPrimaryColumn("ID", TableColumnDataType.n(6), "NlConTem_Id_PK");
            table.addColumn("NAME", TableColumnDataType.v(100), true, null);
            // USE_TITLE, USE_LEAD, USE_CONTENT and STATUS are all required single-character
            // columns.
            table.addColumn("USE_TITLE", TableColumnDataType.c(1), true, null);
            table.addColumn("USE_LEAD", TableColumnDataType.c(1), true, null);
            table.addColumn("USE_CONTENT", TableColumnDataType.c(1), true, null);
            table.addColumn("STATUS", TableColumnDataType.c(1), true, null);
            table.addColumn("MAX_CONTENT_LENGTH", TableColumnDataType.n(6), false, null);
        }

        private void nlGroupContentTemplates() {
            // Links content templates to groups, and has no ID column of its own.
            Table table = createTableAndSequence("NL_GROUP_CONTENT_TEMPLATES");
            TableColumn pContentTemplateId = table.addForeignColumn("CONTENT_TEMPLATE_ID", TableColumnDataType.n(6), "NlGroConTem_ConTemId_FK", "NL_CONTENT_TEMPLATES", "ID", true, null);
            TableColumn pGroupId = table.addForeignColumn("GROUP_ID", TableColumnDataType.n(8), "NlGroConTem_GroId_FK", "NL_GROUPS", "ID", true, null);
            // The composite key on CONTENT_TEMPLATE_ID and GROUP_ID stops a template from being
            // attached to the same group twice.
            table.setPrimaryMultiKey("NlGroConTem_ConTemId_GroId_PK", pContentTemplateId, pGroupId);
        }
    }     
}
