package palio.modules;

import java.util.Locale;
import java.util.Properties;

import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.PalioConnectable;
import palio.modules.core.Module;

/**
 * Core module "lang": translations kept in the instance's tables P_LANGS (languages by two-letter
 * code), P_LANG_CATEGORIES (here: one per module class, the class name as code) and
 * P_LANG_STRINGS (the text of a key in a language and category).
 */
public final class Lang extends Module {

	static {
		ModuleManager.registerModule("lang", Lang.class, ModuleManager.MODULE_CORE);
	}

	private static final String VERSION = "1.0.0";

	public Lang(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Text of a key in the category of the class, in the language of the request (of the
	 * instance without one); the key itself when there is none.
	 */
	public String getTranslation(String key, String className) throws PalioException {
		Current current = Instance.getCurrent();
		Locale locale = current != null && current.getLocale() != null ? current.getLocale() : instance.getLocale();
		String language = locale != null ? locale.getLanguage() : Locale.getDefault().getLanguage();
		Object[] row = instance.getPalioConnector().readLine(
				"select s.VALUE from P_LANG_STRINGS s, P_LANGS l, P_LANG_CATEGORIES c"
				+ " where s.LANG_ID = l.ID and s.CATEGORY_ID = c.ID and l.CODE = ? and c.CODE = ? and s.NAME = ?",
				new Object[] {language, className, key}, new Object[] {String.class});
		return row != null && row[0] != null ? (String) row[0] : key;
	}

	/**
	 * Stores the text of a key in a language and the category of the class, unless it is stored
	 * already (texts edited since are kept). The language and the category are created when
	 * missing.
	 */
	public void insertTranslation(String key, String languageCode, String className, String value) throws PalioException {
		PalioConnectable connector = instance.getPalioConnector();
		Long languageId = readId(connector, "select ID from P_LANGS where CODE = ?", languageCode);
		if (languageId == null) {
			languageId = connector.getSequence("P_LANGS_S");
			connector.write("insert into P_LANGS (ID, CODE, STATUS, NAME) values (?, ?, ?, ?)",
					new Object[] {languageId, languageCode, "A", languageCode});
		}
		Long categoryId = readId(connector, "select ID from P_LANG_CATEGORIES where CODE = ?", className);
		if (categoryId == null) {
			categoryId = connector.getSequence("P_LANG_CATEGORIES_S");
			connector.write("insert into P_LANG_CATEGORIES (ID, CODE, NAME) values (?, ?, ?)",
					new Object[] {categoryId, className, className});
		}
		Object[] row = connector.readLine("select ID from P_LANG_STRINGS where LANG_ID = ? and CATEGORY_ID = ? and NAME = ?",
				new Object[] {languageId, categoryId, key});
		if (row == null) {
			connector.write("insert into P_LANG_STRINGS (ID, LANG_ID, CATEGORY_ID, NAME, VALUE) values (?, ?, ?, ?, ?)",
					new Object[] {connector.getSequence("P_LANG_STRINGS_S"), languageId, categoryId, key, value});
		}
	}

	private static Long readId(PalioConnectable connector, String query, String code) throws PalioException {
		Object[] row = connector.readLine(query, new Object[] {code}, new Object[] {Long.class});
		return row != null ? (Long) row[0] : null;
	}
}
