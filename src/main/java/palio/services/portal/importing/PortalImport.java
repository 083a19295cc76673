package palio.services.portal.importing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLTransaction;
import palio.services.PalioConnectorContext;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.portal.exporting.PortalExportUtils;
import palio.services.portal.importing.PortalImportOptions.MergeOption;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;

/**
 * Imports a portal archive (the content of an instance: tree types, mime types, objects, media,
 * pages, privileges and their pages, roles and their privileges, task groups, tasks and global
 * parameters) into the palio database of an instance, merging each pool as PortalImportOptions
 * says.
 * <p>
 * The archive is a zip with one entry per element, named {@code <TABLE>/<key>.properties}: the
 * element's columns as java.util.Properties text (UTF-8), each value written with
 * PortalExportUtils.format (an empty value is null). An object's code text (P_OBJECTS.TAG, as
 * UTF-8) and a medium's data (P_MEDIA.CONTENT) are the bytes of a second entry,
 * {@code <TABLE>/<key>.content}; without it the column is null. The entry names only pair the two
 * entries of an element; the key is read from the properties. Columns missing from the properties
 * are left out of the SQL (defaults on insert, kept on update). README.md, "Portal archives", lists
 * the tables and columns.
 * <p>
 * All writes go through the instance's palio connector in one SQLTransaction, which joins the
 * thread's transaction when one is running (then its owner commits or rolls back). Afterwards the
 * changes go to the instance's designer server: logged to DS_HISTORY when the thread's user is a
 * designer, and announced to its listeners, which clear the instance's caches of the changed
 * elements.
 */
public final class PortalImport {

	public static final String PROPERTIES_SUFFIX = ".properties";
	public static final String CONTENT_SUFFIX = ".content";

	/** The tables of an archive, each after the tables it refers to; deletions run backwards. */
	private static Table[] tables;

	private PortalImport() {
	}

	/**
	 * Imports the archive file.
	 */
	public static void doImport(Instance instance, File archive, PortalImportOptions options) throws PalioException {
		Map<Table, List<Row>> rows;
		InputStream in = null;
		try {
			in = new FileInputStream(archive);
			rows = readArchive(in);
		} catch (IOException e) {
			throw new PalioException("Cannot read portal archive " + archive, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {/* nothing read is lost */}
			}
		}
		importRows(instance, rows, options);
	}

	/**
	 * Imports the archive given as bytes.
	 */
	public static void doImport(Instance instance, byte[] archive, PortalImportOptions options) throws PalioException {
		Map<Table, List<Row>> rows;
		try {
			rows = readArchive(new ByteArrayInputStream(archive));
		} catch (IOException e) {
			throw new PalioException("Cannot read portal archive", e);
		}
		importRows(instance, rows, options);
	}

	private static synchronized Table[] getTables() {
		if (tables == null) {
			tables = new Table[] {
				new Table(PalioMetaData.types(), "P_TREE_TYPES", "ID", Long.class)
					.column("PARENT_ID", Long.class).column("NUMBER_FROM", Long.class).column("NUMBER_COUNT", Long.class)
					.column("CODE", String.class).column("NAME", String.class).column("DESCRIPTION", String.class)
					.parent("PARENT_ID"),
				new Table(PalioMetaData.mimeTypes(), "P_MIME_TYPES", "ID", Long.class)
					.column("NAME", String.class).column("VALUE", String.class),
				new Table(PalioMetaData.objects(), "P_OBJECTS", "ID", Long.class)
					.column("P_TREE_TYPE_ID", Long.class).column("TYPE_ID", Long.class).column("COMPRESSION", String.class)
					.column("CREATED", Date.class).column("LAST_UPDATED", Date.class).column("COMPATIBLE", Long.class)
					.column("MD5", String.class).column("CODE", String.class).column("NAME", String.class)
					.column("DESCRIPTION", String.class)
					.content("TAG", String.class),
				new Table(PalioMetaData.media(), "P_MEDIA", "ID", Long.class)
					.column("P_TREE_TYPE_ID", Long.class).column("P_MIME_TYPE_ID", Long.class)
					.column("LAST_UPDATED", Date.class).column("DOC_SIZE", Long.class).column("CODE", String.class)
					.column("NAME", String.class).column("FILE_NAME", String.class).column("DESCRIPTION", String.class)
					.column("AS_ATTACHMENT", String.class).column("NO_CHECKSUM", String.class)
					.content("CONTENT", byte[].class),
				new Table(PalioMetaData.pages(), "P_PAGES", "ID", Long.class)
					.column("P_TREE_TYPE_ID", Long.class).column("P_OBJECT_ID_HEADER", Long.class)
					.column("P_OBJECT_ID_BODY", Long.class).column("P_MIME_TYPE_ID", Long.class)
					.column("IS_PROTECTED", String.class).column("REQ_UNIQUE_ID", String.class)
					.column("IS_BINARY", String.class).column("NO_CHECKSUM", String.class)
					.column("LANG_CATEGORY_CODE", String.class).column("CREATED", Date.class)
					.column("LAST_UPDATED", Date.class).column("CODE", String.class).column("NAME", String.class),
				new Table(PalioMetaData.privs(), "P_PRIVS", "ID", Long.class)
					.column("P_TREE_TYPE_ID", Long.class).column("CODE", String.class).column("NAME", String.class)
					.column("DESCRIPTION", String.class),
				new Table(PalioMetaData.pagesPrivs(), "P_PAGES_PRIVS", "P_PAGE_ID", Long.class)
					.pair("P_PRIV_ID"),
				new Table(PalioMetaData.roles(), "P_ROLES", "ID", Long.class)
					.column("PARENT_ID", Long.class).column("NAME", String.class).column("DISPLAY_NAME", String.class)
					.column("DESCRIPTION", String.class)
					.parent("PARENT_ID"),
				new Table(PalioMetaData.privsRoles(), "P_PRIVS_ROLES", "P_PRIV_ID", Long.class)
					.pair("P_ROLE_ID"),
				new Table(PalioMetaData.tasksGroups(), "P_TASK_GROUPS", "ID", Long.class)
					.column("NAME", String.class).column("DESCRIPTION", String.class),
				new Table(PalioMetaData.tasks(), "P_TASKS", "ID", Long.class)
					.column("OBJECT_ID", Long.class).column("GROUP_ID", Long.class).column("ACTIVE", String.class)
					.column("GLOBAL", String.class).column("START_DATE", Date.class).column("PERIOD", Long.class)
					.column("PRIORITY", Long.class).column("NAME", String.class).column("DESCRIPTION", String.class),
				new Table(PalioMetaData.globals(), "P_GLOBAL_PARAMS", "NAME", String.class)
					.column("VALUE", String.class).column("DEFAULT_VALUE", String.class)
					.column("DESCRIPTION", String.class)
			};
		}
		return tables;
	}

	private static Table getTable(String name) {
		Table[] all = getTables();
		for (int i = 0; i < all.length; i++) {
			if (all[i].name.equals(name)) {
				return all[i];
			}
		}
		return null;
	}

	/**
	 * Reads every element of the archive, grouped by table. Directory entries are skipped.
	 */
	private static Map<Table, List<Row>> readArchive(InputStream in) throws IOException, PalioException {
		Map<String, Row> elements = new LinkedHashMap<String, Row>();
		ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			String name = entry.getName();
			if (entry.isDirectory()) {
				continue;
			}
			int slash = name.indexOf('/');
			Table table = slash > 0 ? getTable(name.substring(0, slash)) : null;
			String element;
			boolean content;
			if (name.endsWith(PROPERTIES_SUFFIX)) {
				element = name.substring(0, name.length() - PROPERTIES_SUFFIX.length());
				content = false;
			} else if (name.endsWith(CONTENT_SUFFIX)) {
				element = name.substring(0, name.length() - CONTENT_SUFFIX.length());
				content = true;
			} else {
				element = null;
				content = false;
			}
			if (table == null || element == null || (content && table.contentColumn == null)) {
				throw new PalioException("Unexpected entry in portal archive: " + name);
			}
			Row row = elements.get(element);
			if (row == null) {
				row = new Row(table, element);
				elements.put(element, row);
			}
			if (content) {
				row.content = readFully(zip);
			} else {
				Properties properties = new Properties();
				properties.load(new InputStreamReader(zip, "UTF-8"));
				row.setValues(properties);
			}
		}

		Map<Table, List<Row>> result = new HashMap<Table, List<Row>>();
		for (Row row : elements.values()) {
			if (row.values == null) {
				throw new PalioException("Portal archive holds content without properties: " + row.element);
			}
			List<Row> list = result.get(row.table);
			if (list == null) {
				list = new ArrayList<Row>();
				result.put(row.table, list);
			}
			list.add(row);
		}
		return result;
	}

	private static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) > 0) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}

	/**
	 * Writes the rows: first the deletions of the DROP and DROP_INSERT pools (backwards through
	 * the tables), then the inserts and updates (forwards), then the history, then the notice.
	 */
	private static void importRows(Instance instance, Map<Table, List<Row>> rows, PortalImportOptions options) throws PalioException {
		PalioConnectable connector = instance.getPalioConnector();
		Table[] all = getTables();
		Set<OmeaObjectId> created = new LinkedHashSet<OmeaObjectId>();
		Set<OmeaObjectId> changed = new LinkedHashSet<OmeaObjectId>();
		Set<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();

		SQLTransaction transaction = SQLTransaction.start(connector);
		boolean done = false;
		try {
			boolean lobs = connector.needWriteLob();
			Map<Table, Set<List<Object>>> dropped = new HashMap<Table, Set<List<Object>>>();
			for (int i = all.length - 1; i >= 0; i--) {
				MergeOption option = options.getOptionsFor(all[i].pool);
				if (option == MergeOption.DROP || option == MergeOption.DROP_INSERT) {
					dropped.put(all[i], readKeys(connector, all[i]));
					connector.write("delete from " + all[i].name);
				}
			}

			for (int i = 0; i < all.length; i++) {
				Table table = all[i];
				MergeOption option = options.getOptionsFor(table.pool);
				Set<List<Object>> droppedKeys = dropped.get(table);
				List<Row> tableRows = rows.get(table);
				if (option != MergeOption.DROP && tableRows != null) {
					for (Row row : table.parentsFirst(tableRows)) {
						List<Object> key = row.getKey();
						if (option == MergeOption.DROP_INSERT) {
							insert(connector, table, row, lobs);
							(droppedKeys.remove(key) ? changed : created).add(table.getObjectId(key));
						} else if (exists(connector, table, row)) {
							if (option == MergeOption.UPDATE_ALL_INSERT && update(connector, table, row, lobs)) {
								changed.add(table.getObjectId(key));
							}
						} else {
							insert(connector, table, row, lobs);
							created.add(table.getObjectId(key));
						}
					}
				}
				if (droppedKeys != null) {
					for (List<Object> key : droppedKeys) {
						deleted.add(table.getObjectId(key));
					}
				}
			}

			if (!created.isEmpty() || !changed.isEmpty() || !deleted.isEmpty()) {
				DesignerServices.getPalioDesignerServer(instance).logOperations(created, changed, deleted);
			}
			transaction.commit();
			done = true;
		} finally {
			try {
				if (!done) {
					transaction.rollback();
				}
			} catch (PalioException e) {
				Logger.error(instance, "Cannot roll back the portal import", e);
			} finally {
				SQLTransaction.stop();
			}
		}

		if (!created.isEmpty() || !changed.isEmpty() || !deleted.isEmpty()) {
			PalioConnectorContext designerServer = DesignerServices.getPalioDesignerServer(instance);
			designerServer.createExternalTransactionNotice(created, changed, deleted).confirmNoticeDelivered();
		}
	}

	/**
	 * Keys of every row of the table, each as a list of key values.
	 */
	private static Set<List<Object>> readKeys(PalioConnectable connector, Table table) throws PalioException {
		StringBuilder sql = new StringBuilder("select ");
		for (int i = 0; i < table.keys.length; i++) {
			sql.append(i > 0 ? ", " : "").append(table.columns.get(i));
		}
		sql.append(" from ").append(table.name);
		Set<List<Object>> keys = new HashSet<List<Object>>();
		for (Object line : connector.read(sql.toString(), new Object[0])) {
			Object[] values = (Object[]) line;
			Object[] key = new Object[table.keys.length];
			for (int i = 0; i < key.length; i++) {
				key[i] = Table.normalize(table.classes.get(i), values[i]);
			}
			keys.add(Arrays.asList(key));
		}
		return keys;
	}

	private static boolean exists(PalioConnectable connector, Table table, Row row) throws PalioException {
		Object[] result = connector.readLine("select count(*) from " + table.name + table.keyCondition(), row.getKey().toArray());
		return result != null && ((Number) result[0]).longValue() > 0;
	}

	private static void insert(PalioConnectable connector, Table table, Row row, boolean lobs) throws PalioException {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (int i = 0; i < table.columns.size(); i++) {
			String column = table.columns.get(i);
			if (row.values.containsKey(column)) {
				columns.append(columns.length() > 0 ? ", " : "").append(column);
				marks.append(marks.length() > 0 ? ", " : "").append('?');
				params.add(row.getParam(i));
			}
		}
		if (table.contentColumn != null) {
			columns.append(", ").append(table.contentColumn);
			marks.append(", ").append(contentMark(table, row, lobs, params));
		}
		connector.write("insert into " + table.name + " (" + columns + ") values (" + marks + ")", params.toArray());
		writeLob(connector, table, row, lobs);
	}

	/**
	 * Updates the non-key columns that the row holds; false when it holds none.
	 */
	private static boolean update(PalioConnectable connector, Table table, Row row, boolean lobs) throws PalioException {
		StringBuilder sets = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		for (int i = table.keys.length; i < table.columns.size(); i++) {
			String column = table.columns.get(i);
			if (row.values.containsKey(column)) {
				sets.append(sets.length() > 0 ? ", " : "").append(column).append(" = ?");
				params.add(row.getParam(i));
			}
		}
		if (table.contentColumn != null) {
			sets.append(sets.length() > 0 ? ", " : "").append(table.contentColumn).append(" = ");
			sets.append(contentMark(table, row, lobs, params));
		}
		if (sets.length() == 0) {
			return false;
		}
		params.addAll(row.getKey());
		connector.write("update " + table.name + " set " + sets + table.keyCondition(), params.toArray());
		writeLob(connector, table, row, lobs);
		return true;
	}

	/**
	 * The SQL value of the content column. Where LOBs are written apart, a non-null content is an
	 * empty LOB here, filled by writeLob.
	 */
	private static String contentMark(Table table, Row row, boolean lobs, List<Object> params) throws PalioException {
		if (lobs && row.content != null) {
			return table.contentClass == String.class ? "EMPTY_CLOB()" : "EMPTY_BLOB()";
		}
		Object content = row.getContent();
		params.add(content != null ? content : (lobs ? (table.contentClass == String.class ? Clob.class : Blob.class) : table.contentClass));
		return "?";
	}

	private static void writeLob(PalioConnectable connector, Table table, Row row, boolean lobs) throws PalioException {
		if (lobs && row.content != null) {
			connector.writeLob("select " + table.contentColumn + " from " + table.name + table.keyCondition() + " for update",
					row.getKey().toArray(), row.getContent());
		}
	}

	/**
	 * One table of the archive: its pool, key columns (first in columns), other columns, the
	 * column whose value is the content entry, and the column referring to a parent row of the
	 * same table.
	 */
	private static final class Table {
		final OmeaPool pool;
		final String name;
		String[] keys;
		final List<String> columns = new ArrayList<String>();
		final List<Class> classes = new ArrayList<Class>();
		String parentColumn;
		String contentColumn;
		Class contentClass;
		SimplePool leftPool;
		SimplePool rightPool;

		Table(OmeaPool pool, String name, String key, Class keyClass) {
			this.pool = pool;
			this.name = name;
			this.keys = new String[] {key};
			column(key, keyClass);
		}

		Table column(String column, Class columnClass) {
			columns.add(column);
			classes.add(columnClass);
			return this;
		}

		Table parent(String column) {
			parentColumn = column;
			return this;
		}

		Table content(String column, Class columnClass) {
			contentColumn = column;
			contentClass = columnClass;
			return this;
		}

		/**
		 * Makes this the table of a pair pool: the first key refers to the pool's left pool, the
		 * given second key to its right pool.
		 */
		Table pair(String rightKey) {
			keys = new String[] {keys[0], rightKey};
			column(rightKey, Long.class);
			leftPool = (SimplePool) ((PairPool) pool).getLeftPool();
			rightPool = (SimplePool) ((PairPool) pool).getRightPool();
			return this;
		}

		String keyCondition() {
			StringBuilder sql = new StringBuilder(" where ");
			for (int i = 0; i < keys.length; i++) {
				sql.append(i > 0 ? " and " : "").append(keys[i]).append(" = ?");
			}
			return sql.toString();
		}

		OmeaObjectId getObjectId(List<Object> key) {
			if (leftPool != null) {
				return ((PairPool) pool).getObjectId(leftPool.getObjectId(key.get(0)), rightPool.getObjectId(key.get(1)));
			}
			return ((SimplePool) pool).getObjectId(key.get(0));
		}

		/**
		 * The rows with every row whose parent is among them placed after that parent.
		 */
		List<Row> parentsFirst(List<Row> rows) {
			if (parentColumn == null) {
				return rows;
			}
			Map<Object, Row> byKey = new LinkedHashMap<Object, Row>();
			for (Row row : rows) {
				byKey.put(row.values.get(keys[0]), row);
			}
			Set<Row> placed = new LinkedHashSet<Row>();
			for (Row row : rows) {
				place(row, byKey, placed, new HashSet<Row>());
			}
			return new ArrayList<Row>(placed);
		}

		private void place(Row row, Map<Object, Row> byKey, Set<Row> placed, Set<Row> visiting) {
			if (placed.contains(row) || !visiting.add(row)) {
				return;
			}
			Object parentKey = row.values.get(parentColumn);
			Row parent = parentKey != null ? byKey.get(parentKey) : null;
			if (parent != null) {
				place(parent, byKey, placed, visiting);
			}
			placed.add(row);
		}

		/**
		 * A value read from the database as the column's class, so keys compare equal to those
		 * parsed from the archive.
		 */
		static Object normalize(Class columnClass, Object value) {
			if (value instanceof Number && columnClass == Long.class && !(value instanceof Long)) {
				return Long.valueOf(((Number) value).longValue());
			}
			if (value != null && columnClass == String.class && !(value instanceof String)) {
				return value.toString();
			}
			return value;
		}
	}

	/**
	 * One element of the archive: the values of the columns its properties hold (null for an
	 * empty value) and its content bytes.
	 */
	private static final class Row {
		final Table table;
		final String element;
		Map<String, Object> values;
		byte[] content;

		Row(Table table, String element) {
			this.table = table;
			this.element = element;
		}

		void setValues(Properties properties) throws PalioException {
			values = new HashMap<String, Object>();
			Iterator<String> names = properties.stringPropertyNames().iterator();
			while (names.hasNext()) {
				String name = names.next();
				int index = table.columns.indexOf(name);
				if (index < 0) {
					throw new PalioException("Unknown column " + name + " in portal archive entry " + element);
				}
				try {
					values.put(name, PortalExportUtils.parse(table.classes.get(index), properties.getProperty(name)));
				} catch (IllegalArgumentException e) {
					throw new PalioException("Wrong value of " + name + " in portal archive entry " + element, e);
				}
			}
			for (int i = 0; i < table.keys.length; i++) {
				if (values.get(table.keys[i]) == null) {
					throw new PalioException("No " + table.keys[i] + " in portal archive entry " + element);
				}
			}
		}

		List<Object> getKey() {
			Object[] key = new Object[table.keys.length];
			for (int i = 0; i < key.length; i++) {
				key[i] = values.get(table.keys[i]);
			}
			return Arrays.asList(key);
		}

		/**
		 * The value of the i-th column as an SQL parameter; a null is the column's class, which
		 * the connector binds as a typed null.
		 */
		Object getParam(int i) {
			Object value = values.get(table.columns.get(i));
			if (value != null) {
				return value;
			}
			Class columnClass = table.classes.get(i);
			return columnClass == Date.class ? Timestamp.class : columnClass;
		}

		Object getContent() throws PalioException {
			if (content == null || table.contentClass != String.class) {
				return content;
			}
			try {
				return new String(content, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PalioException(e);
			}
		}
	}
}
