/*
 * Declares the CMS, media and ad tables as a DatabaseSchema for the inherited
 * AutomaticScriptFactory, and seeds a start page in a new database. createSchema builds an inner
 * StandardSchema whose constructor adds the W_* tables, then the AD_* tables, each after the
 * tables it refers to, and finally calls updateReferences. Column widths switch on utf8DB in three
 * places; neither toVersion nor fromVersion changes the tables. insertContent runs on its own with
 * a connector and writes into P_TREE_TYPES, P_OBJECTS, P_PAGES and P_CONFIG, none of which this
 * schema declares, so those tables must already exist.
 */
package palio.connectors.schema.factories;

import static palio.connectors.schema.TableColumnDataType.blob;
import static palio.connectors.schema.TableColumnDataType.c;
import static palio.connectors.schema.TableColumnDataType.clob;
import static palio.connectors.schema.TableColumnDataType.d;
import static palio.connectors.schema.TableColumnDataType.n;
import static palio.connectors.schema.TableColumnDataType.v;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SchemaUpdateHints;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumn;

/**
 * <p>
 * Script factory of the standard content tables that the system reads but no module creates: the
 * W_* tables of the CMS module and of html.wmedia (news, categories, languages, media and their
 * thumbnails) and the AD_* tables of html.ads (rotators, ads, their media and the view log).
 * </p>
 * <hr>
 */
public class StandardTableFactory extends AutomaticScriptFactory {

	/**
	 * Always a new, empty hints object; fromVersion is not read.
	 */
	@Override
	protected SchemaUpdateHints createUpdateHints(int fromVersion) {
		return new SchemaUpdateHints();
	}

	/**
	 * toVersion is not read; only utf8DB changes the column widths.
	 */
	@Override
	protected DatabaseSchema createSchema(boolean utf8DB, int toVersion) {
		return new StandardSchema(utf8DB);
	}

	/** Body of the start page: text in the page language that calls modules. */
	private static final String START_PAGE_BODY =
			"<html>\n<head><title>palio</title></head>\n<body>\n" +
			"<h1>palio $admin.getPalioSpecificationVersion()</h1>\n" +
			"<p>The instance is running. Server time: $time.now()</p>\n" +
			"</body>\n</html>\n";

	/**
	 * The standard tables are filled by the portal's own pages. A new database also gets the start
	 * page that P_CONFIG's DEFAULT_PAGE names, under a tree type of its own.
	 */
	@Override
	public void insertContent(SQLConnector connector, int fromVersion) throws PalioException {
		// Any fromVersion of zero or more returns at once, so the start page is written only when
		// fromVersion is negative; an update from version 3, for example, inserts nothing.
		if (fromVersion >= 0)
			return;
		// Each id is drawn from its table's sequence before the insert that uses it, and the later
		// rows reuse the earlier ids: the object and the page point at the tree type, and the page
		// names the object as its body.
		Long type = connector.getSequence("P_TREE_TYPES_S");
		connector.write("insert into P_TREE_TYPES (ID, CODE, NAME) values (?, ?, ?)",
				new Object[] {type, "start", "Start"});
		Long object = connector.getSequence("P_OBJECTS_S");
		// TAG receives START_PAGE_BODY; getCompatible() is cast to long before boxing, so the
		// array holds a Long like the other numeric values.
		connector.write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, COMPATIBLE, CODE, NAME, TAG) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] {object, type, 1L, (long) connector.getInstance().getCompatible(), "start.body", "Start page body", START_PAGE_BODY});
		Long page = connector.getSequence("P_PAGES_S");
		connector.write("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, CODE, NAME) values (?, ?, ?, ?, ?)",
				new Object[] {page, type, object, "start", "Start page"});
		// The page id is stored as text because VALUE is a varchar; if P_CONFIG has no
		// DEFAULT_PAGE row, the update changes nothing and no row is added.
		connector.write("update P_CONFIG set VALUE = ? where NAME = 'DEFAULT_PAGE'", new Object[] {page.toString()});
	}

	private class StandardSchema extends DatabaseSchema {

		private StandardSchema(boolean utf8DB) {
			// Referenced tables come first.
			wLanguages();
			wCategories(utf8DB);
			wNewsTypes();
			wNewsItemTypes();
			wMedia(utf8DB);
			wThumbnailTypes();
			wMediaThumbnails();
			wNews();
			wNewsStdItems(utf8DB);
			wNewsItems();
			wNewsCategories();
			wNewsMedia();

			// The AD_* tables refer only to each other, so they follow the W_* group in an order
			// of their own: rotators and media before ads, ads before the log.
			adRotators();
			adMedia();
			adAds();
			adLog();

			// Called once, after the last table has been added.
			updateReferences();
		}

		private void wLanguages() {
			Table table = createTableAndSequence("W_LANGUAGES");
			table.addPrimaryColumn("ID", n(6), "WLan_Id_PK");
			// Unique CODE: a second language with a code that already exists is rejected.
			table.addUniqueColumn("CODE", v(10), "WLan_Cod_UK");
		}

		private void wCategories(boolean utf8DB) {
			Table table = createTableAndSequence("W_CATEGORIES");
			table.addPrimaryColumn("ID", n(8), "WCat_Id_PK");
			// PARENT_ID has the same n(8) type as ID, so any category id fits in it.
			table.addParentColumn("PARENT_ID", n(8), "WCat_ParId_FK");
			table.addUniqueColumn("CODE", v(100), "WCat_Cod_UK");
			// NAME is 250 wide when utf8DB is true, 200 otherwise.
			table.addColumn("NAME", v(utf8DB ? 250 : 200), true, null);
			// A (active), N (not active) or R (removed).
			table.addColumn("STATUS", c(1), true, "'A'");
		}

		private void wNewsTypes() {
			Table table = createTableAndSequence("W_NEWS_TYPES");
			table.addPrimaryColumn("ID", n(6), "WNewTyp_Id_PK");
			table.addUniqueColumn("CODE", v(100), "WNewTyp_Cod_UK");
		}

		private void wNewsItemTypes() {
			Table table = createTableAndSequence("W_NEWS_ITEM_TYPES");
			table.addPrimaryColumn("ID", n(6), "WNewIteTyp_Id_PK");
			TableColumn newsType = table.addForeignColumn("TYPE_ID", n(6), "WNewIteTyp_TypId_FK", "W_NEWS_TYPES", "ID", true, true);
			TableColumn name = table.addColumn("NAME", v(100), true, null);
			// T (text), D (date), N (number) or M (media): the column of W_NEWS_ITEMS holding the value.
			table.addColumn("TYPE", c(1), true, null);
			// The unique key covers TYPE_ID and NAME together: two news types may each have an
			// item type called Author, but one news type cannot have it twice.
			table.addUniqueMultiKey("WNewIteTyp_TypNam_UK", newsType, name);
		}

		private void wMedia(boolean utf8DB) {
			Table table = createTableAndSequence("W_MEDIA");
			table.addPrimaryColumn("ID", n(12), "WMed_Id_PK");
			table.addForeignColumn("P_MIME_TYPE_ID", n(6), "WMed_PMimTypId_FK", "P_MIME_TYPES", "ID", false, false);
			// FILE_NAME is 200 wide under utf8DB, 150 otherwise.
			table.addColumn("FILE_NAME", v(utf8DB ? 200 : 150), false, null);
			// NOW becomes the generator's current-timestamp expression and 0L is written as the
			// literal 0, so a row inserted without these values gets the insert time and a size of
			// zero.
			table.addColumn("LAST_UPDATED", d(), true, NOW);
			table.addColumn("DOC_SIZE", n(10), true, 0L);
			table.addColumn("CONTENT", blob(), false, null);
			table.addColumn("WIDTH", n(6), false, null);
			table.addColumn("HEIGHT", n(6), false, null);
		}

		private void wThumbnailTypes() {
			Table table = createTableAndSequence("W_THUMBNAIL_TYPES");
			table.addPrimaryColumn("ID", n(6), "WThuTyp_Id_PK");
			table.addUniqueColumn("CODE", v(100), "WThuTyp_Cod_UK");
			// String defaults go into the DDL as they stand, so the quotes inside "'A'" make the
			// default the character literal 'A'.
			table.addColumn("STATUS", c(1), true, "'A'");
		}

		private void wMediaThumbnails() {
			Table table = createTableAndSequence("W_MEDIA_THUMBNAILS");
			table.addPrimaryColumn("ID", n(12), "WMedThu_Id_PK");
			TableColumn media = table.addForeignColumn("MEDIA_ID", n(12), "WMedThu_MedId_FK", "W_MEDIA", "ID", true, true);
			// THUMBNAIL_TYPE_ID uses n(6), the type of W_THUMBNAIL_TYPES.ID, while MEDIA_ID uses
			// n(12) like W_MEDIA.ID; each foreign column matches the ID it refers to.
			TableColumn type = table.addForeignColumn("THUMBNAIL_TYPE_ID", n(6), "WMedThu_ThuTypId_FK", "W_THUMBNAIL_TYPES", "ID", true, true);
			table.addColumn("MIME_TYPE", v(50), false, null);
			table.addColumn("LAST_UPDATED", d(), true, NOW);
			table.addColumn("DOC_SIZE", n(10), true, 0L);
			table.addColumn("CONTENT", blob(), false, null);
			table.addColumn("WIDTH", n(6), false, null);
			table.addColumn("HEIGHT", n(6), false, null);
			// One thumbnail of each type per media.
			table.addUniqueMultiKey("WMedThu_MedThuTyp_UK", media, type);
		}

		private void wNews() {
			Table table = createTableAndSequence("W_NEWS");
			table.addPrimaryColumn("ID", n(12), "WNew_Id_PK");
			table.addForeignColumn("TYPE_ID", n(6), "WNew_TypId_FK", "W_NEWS_TYPES", "ID", true, false);
			table.addColumn("STATUS", c(1), true, "'A'");
			table.addColumn("PUBLICATION_DATE", d(), true, NOW);
			table.addColumn("EXPIRE_DATE", d(), false, null);
			table.addColumn("URGENCY", n(3), false, null);
			// FIRST_PAGE becomes 'N' when an insert leaves it out; EXPIRE_DATE and URGENCY stay
			// null.
			table.addColumn("FIRST_PAGE", c(1), true, "'N'");
		}

		private void wNewsStdItems(boolean utf8DB) {
			// Title, lead and content of a news item in one language.
			Table table = createTable("W_NEWS_STD_ITEMS");
			TableColumn news = table.addForeignColumn("NEWS_ID", n(12), "WNewStdIte_NewId_FK", "W_NEWS", "ID", true, true);
			TableColumn language = table.addForeignColumn("LANGUAGE_ID", n(6), "WNewStdIte_LanId_FK", "W_LANGUAGES", "ID", true, false);
			// TITLE is 750 wide under utf8DB, 500 otherwise.
			table.addColumn("TITLE", v(utf8DB ? 750 : 500), false, null);
			table.addColumn("LEAD", v(3500), false, null);
			table.addColumn("CONTENT", clob(), false, null);
			// The key on NEWS_ID and LANGUAGE_ID gives each news item at most one title, lead and
			// content per language.
			table.setPrimaryMultiKey("WNewStdIte_NewLan_PK", news, language);
		}

		private void wNewsItems() {
			// Further values of a news item, one per item type and language.
			Table table = createTable("W_NEWS_ITEMS");
			TableColumn news = table.addForeignColumn("NEWS_ID", n(12), "WNewIte_NewId_FK", "W_NEWS", "ID", true, true);
			TableColumn language = table.addForeignColumn("LANGUAGE_ID", n(6), "WNewIte_LanId_FK", "W_LANGUAGES", "ID", true, false);
			TableColumn type = table.addForeignColumn("TYPE_ID", n(6), "WNewIte_TypId_FK", "W_NEWS_ITEM_TYPES", "ID", true, true);
			table.addColumn("DATE_ITEM", d(), false, null);
			// n(20, 6) keeps six decimal digits out of twenty.
			table.addColumn("NUMERIC_ITEM", n(20, 6), false, null);
			table.addColumn("TEXT_ITEM", v(3500), false, null);
			table.addForeignColumn("MEDIA_ITEM_ID", n(12), "WNewIte_MedIteId_FK", "W_MEDIA", "ID", false, false);
			// With this three-column key, news 5 may hold item type 2 once in each language, so
			// the same type in two languages takes two rows.
			table.setPrimaryMultiKey("WNewIte_NewLanTyp_PK", news, language, type);
		}

		private void wNewsCategories() {
			// Publication of a news item in a category.
			Table table = createTable("W_NEWS_CATEGORIES");
			TableColumn news = table.addForeignColumn("NEWS_ID", n(12), "WNewCat_NewId_FK", "W_NEWS", "ID", true, true);
			TableColumn category = table.addForeignColumn("CATEGORY_ID", n(8), "WNewCat_CatId_FK", "W_CATEGORIES", "ID", true, true);
			table.addColumn("PUBLICATION_DATE", d(), true, NOW);
			table.addColumn("EXPIRE_DATE", d(), false, null);
			table.addColumn("FIRST_PAGE", c(1), true, "'N'");
			table.addColumn("IS_MAIN", c(1), true, "'N'");
			// One row per news-category pair; PUBLICATION_DATE defaults to the insert time and
			// EXPIRE_DATE may stay null.
			table.setPrimaryMultiKey("WNewCat_NewCat_PK", news, category);
		}

		private void wNewsMedia() {
			Table table = createTable("W_NEWS_MEDIA");
			TableColumn news = table.addForeignColumn("NEWS_ID", n(12), "WNewMed_NewId_FK", "W_NEWS", "ID", true, true);
			TableColumn media = table.addForeignColumn("MEDIA_ID", n(12), "WNewMed_MedId_FK", "W_MEDIA", "ID", true, true);
			table.addColumn("IS_MAIN", c(1), true, "'N'");
			table.setPrimaryMultiKey("WNewMed_NewMed_PK", news, media);
		}

		private void adRotators() {
			Table table = createTableAndSequence("AD_ROTATORS");
			table.addPrimaryColumn("ID", n(6), "AdRot_Id_PK");
			// S (the ad viewed longest ago) or D (weighted random draw).
			table.addColumn("TYPE", c(1), true, null);
		}

		private void adMedia() {
			Table table = createTableAndSequence("AD_MEDIA");
			table.addPrimaryColumn("ID", n(12), "AdMed_Id_PK");
			table.addColumn("MIME_TYPE", v(50), false, null);
			table.addColumn("LAST_UPDATED", d(), true, NOW);
			table.addColumn("DOC_SIZE", n(10), true, 0L);
			table.addColumn("CONTENT", blob(), false, null);
		}

		private void adAds() {
			Table table = createTableAndSequence("AD_ADS");
			table.addPrimaryColumn("ID", n(12), "AdAds_Id_PK");
			table.addForeignColumn("ROTATOR_ID", n(6), "AdAds_RotId_FK", "AD_ROTATORS", "ID", true, true);
			table.addForeignColumn("MEDIA_ID", n(12), "AdAds_MedId_FK", "AD_MEDIA", "ID", true, false);
			// A (active) or B (blocked after MAX_VIEW_COUNT views).
			table.addColumn("STATUS", c(1), true, "'A'");
			// A new ad starts with WEIGHT 1 and every counter at 0; MAX_VIEW_COUNT, the three
			// dates and TARGET_LINK may stay null.
			table.addColumn("WEIGHT", n(6), true, 1L);
			table.addColumn("VIEW_COUNT", n(12), true, 0L);
			table.addColumn("MAX_VIEW_COUNT", n(12), false, null);
			table.addColumn("ALL_VIEW_COUNT", n(12), true, 0L);
			table.addColumn("OPEN_COUNT", n(12), true, 0L);
			table.addColumn("LAST_VIEWED", d(), false, null);
			table.addColumn("LAST_OPENED", d(), false, null);
			table.addColumn("BLOCKED", d(), false, null);
			table.addColumn("TARGET_LINK", v(1000), false, null);
		}

		private void adLog() {
			// A row is made when an ad is placed on a page; AD_ID is filled when the ad is drawn.
			Table table = createTableAndSequence("AD_LOG");
			table.addPrimaryColumn("ID", n(12), "AdLog_Id_PK");
			// The foreign key points the log at AD_ADS, which is why adAds runs before adLog.
			table.addForeignColumn("AD_ID", n(12), "AdLog_AdId_FK", "AD_ADS", "ID", false, true);
			table.addColumn("VIEWED", d(), false, null);
			table.addColumn("OPENED", d(), false, null);
			table.addColumn("IP_NUMBER", v(43), false, null);
		}
	}
}
