/*
 * Reads and writes designer and versioner objects through an instance's SQL connector, using one
 * static pool-to-table map that is built once under a lock and shared by every instance of this
 * class. Reading starts in getQueryResult. There `where` and `term` turn the query into a where
 * clause and its parameters. Then `read` selects the key columns followed by the slot columns, and
 * Table.toObject rebuilds each row. Writing starts in sqlOperation and goes to insert, update or
 * updateCompanion. Each of these builds its statement while queuing parameters on the target in
 * exactly the order of its question marks. They do this through `mark`, and writeLobs queues any
 * LOB that is written apart after its statement.
 */
package palio.services;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.designer.PalioMetaData;
import palio.services.portal.agents.VersionerMetaData;

import torn.omea.framework.core.OmeaMetaData;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.functions.OmeaFunction;
import torn.omea.framework.queries.AllObjects;
import torn.omea.framework.queries.Equality;
import torn.omea.framework.queries.ObjectIdentity;
import torn.omea.framework.queries.ReferenceOneOf;
import torn.omea.framework.server.sql.SQLTarget;

/**
 * The objects of the designer (PalioMetaData) or of the versioner (VersionerMetaData) as rows of
 * an instance's palio database: maps each pool to its table (P_* and DS_*) and each slot to a
 * column, reads the objects a query chooses and turns a changed object into the SQL that stores
 * it.
 * <p>
 * A simple pool is a table keyed by one column; a pair pool a link table keyed by its two columns.
 * A companion pool ("object tags", "media contents", "contents") is the LOB column of its owner's
 * table: its objects share the owner's keys, creating or changing one updates the owner's row, and
 * deleting one empties the column. Readonly slots are read, never written; columns kept by the
 * server (creation and update dates, the size of a medium) are filled when rows are written.
 * Values are given as parameters; a LOB written apart (connectors needing it, e.g. Oracle) is
 * chosen by the numeric key of its row.
 */
public class SQLConnectorDatabase {

	/** Marks a column set to the current time. */
	private static final Object NOW = new Object();

	/** Most values in one "in" list. */
	private static final int IN_LIMIT = 500;

	/**
	 * Filled once by getTables and never changed afterwards. It holds the pools of both models, so
	 * a database built with either metadata finds its tables here.
	 */
	private static Map<OmeaPool, Table> tables;

	/**
	 * Used for every read and asked on each write whether LOB values must be written apart.
	 */
	private final SQLConnector connector;
	/**
	 * Only handed out by getMetadata; tables are found by the query's or object's pool, not
	 * through this model.
	 */
	private final OmeaMetaData metadata;

	public SQLConnectorDatabase(SQLConnector connector, OmeaMetaData metadata) {
		this.connector = connector;
		this.metadata = metadata;
	}

	public OmeaMetaData getMetadata() {
		return metadata;
	}

	public SQLConnector getConnector() {
		return connector;
	}

	/**
	 * The table holding the pool's objects.
	 */
	public String getTableName(SimplePool pool) {
		// A companion pool gives its owner's table, e.g. object tags gives P_OBJECTS. A pool with
		// no table throws IllegalArgumentException.
		return getTable(pool).name;
	}

	/**
	 * Synchronized so concurrent first calls build the map once. The field is assigned only after
	 * every add, so no caller sees a half-filled map.
	 */
	private static synchronized Map<OmeaPool, Table> getTables() {
		if (tables == null) {
			Map<OmeaPool, Table> all = new HashMap<OmeaPool, Table>();
			// Slot names here must equal the pool's slot names in the metadata; a slot with no
			// entry is never selected or written.
			add(all, new Table(PalioMetaData.types(), "P_TREE_TYPES", "ID")
				.slot("parent", "PARENT_ID").slot("code", "CODE").slot("name", "NAME").slot("description", "DESCRIPTION")
				.slot("number-from", "NUMBER_FROM").slot("number-count", "NUMBER_COUNT"));
			add(all, new Table(PalioMetaData.mimeTypes(), "P_MIME_TYPES", "ID")
				.slot("name", "NAME").slot("value", "VALUE"));
			// Kept in a variable because the object tags companion copies this table's name and
			// keys, so it must exist first.
			Table objects = new Table(PalioMetaData.objects(), "P_OBJECTS", "ID")
				.slot("type", "P_TREE_TYPE_ID").slot("code", "CODE").slot("name", "NAME").slot("description", "DESCRIPTION")
				.slot("language-type", "TYPE_ID").slot("compression", "COMPRESSION").slot("compatible", "COMPATIBLE")
				.slot("created", "CREATED").slot("last-updated", "LAST_UPDATED").slot("md5", "MD5")
				.onUpdate("LAST_UPDATED", NOW);
			add(all, objects);
			// Reads select ID and TAG from P_OBJECTS; each write of the tag also refreshes
			// LAST_UPDATED of the owning row.
			add(all, new Table(PalioMetaData.objectTags(), objects)
				.lob("content", "TAG").onUpdate("LAST_UPDATED", NOW));
			// DOC_SIZE gets 0 at insert unless the doc-size slot gives a value; the companion
			// below keeps it up to date.
			Table media = new Table(PalioMetaData.media(), "P_MEDIA", "ID")
				.slot("type", "P_TREE_TYPE_ID").slot("mime-type", "P_MIME_TYPE_ID").slot("code", "CODE").slot("name", "NAME")
				.slot("file-name", "FILE_NAME").slot("description", "DESCRIPTION").slot("as-attachment", "AS_ATTACHMENT")
				.slot("no-checksum", "NO_CHECKSUM").slot("doc-size", "DOC_SIZE").slot("last-updated", "LAST_UPDATED")
				.onInsert("DOC_SIZE", Long.valueOf(0)).onUpdate("LAST_UPDATED", NOW);
			add(all, media);
			// Every write of the content also sets DOC_SIZE to the content's length, and to 0 when
			// the content is emptied.
			add(all, new Table(PalioMetaData.mediaContents(), media)
				.lob("content", "CONTENT").size("DOC_SIZE").onUpdate("LAST_UPDATED", NOW));
			add(all, new Table(PalioMetaData.pages(), "P_PAGES", "ID")
				.slot("type", "P_TREE_TYPE_ID").slot("header", "P_OBJECT_ID_HEADER").slot("body", "P_OBJECT_ID_BODY")
				.slot("mime-type", "P_MIME_TYPE_ID").slot("code", "CODE").slot("name", "NAME").slot("protected", "IS_PROTECTED")
				.slot("req-unique-id", "REQ_UNIQUE_ID").slot("binary", "IS_BINARY").slot("no-checksum", "NO_CHECKSUM")
				.slot("lang-category-code", "LANG_CATEGORY_CODE").slot("created", "CREATED").slot("last-updated", "LAST_UPDATED")
				.slot("last-visited", "LAST_VISITED").slot("visited-count", "VISITED_COUNT")
				.onUpdate("LAST_UPDATED", NOW));
			add(all, new Table(PalioMetaData.privs(), "P_PRIVS", "ID")
				.slot("type", "P_TREE_TYPE_ID").slot("code", "CODE").slot("name", "NAME").slot("description", "DESCRIPTION"));
			// Key order must match the pool's left and right pools: toObject reads row[0] as left
			// and row[1] as right, and writes bind left then right.
			add(all, new Table(PalioMetaData.pagesPrivs(), "P_PAGES_PRIVS", "P_PAGE_ID", "P_PRIV_ID"));
			add(all, new Table(PalioMetaData.roles(), "P_ROLES", "ID")
				.slot("parent", "PARENT_ID").slot("name", "NAME").slot("display-name", "DISPLAY_NAME").slot("description", "DESCRIPTION"));
			add(all, new Table(PalioMetaData.privsRoles(), "P_PRIVS_ROLES", "P_PRIV_ID", "P_ROLE_ID"));
			add(all, new Table(PalioMetaData.tasksGroups(), "P_TASK_GROUPS", "ID")
				.slot("name", "NAME").slot("description", "DESCRIPTION"));
			add(all, new Table(PalioMetaData.tasks(), "P_TASKS", "ID")
				.slot("object", "OBJECT_ID").slot("group", "GROUP_ID").slot("active", "ACTIVE").slot("global", "GLOBAL")
				.slot("start-date", "START_DATE").slot("period", "PERIOD").slot("priority", "PRIORITY").slot("name", "NAME")
				.slot("description", "DESCRIPTION"));
			// Keyed by the text column NAME; no LOB is mapped here, which matters because
			// writeLobs needs a numeric key.
			add(all, new Table(PalioMetaData.globals(), "P_GLOBAL_PARAMS", "NAME")
				.slot("value", "VALUE").slot("default-value", "DEFAULT_VALUE").slot("description", "DESCRIPTION"));
			// CONTENT here belongs to the patch's own row, not to a companion, so it is written
			// with the patch insert or update.
			add(all, new Table(PalioMetaData.patches(), "DS_PATCHES", "ID")
				.slot("parent", "PARENT_ID").slot("name", "NAME").slot("description", "DESCRIPTION").slot("start-date", "START_DATE")
				.slot("end-date", "END_DATE").lob("content", "CONTENT").onInsert("START_DATE", NOW));
			// CREATE_DATE is stamped only when create-date is null, because insert skips a stamp
			// whose column a slot already filled.
			add(all, new Table(PalioMetaData.designerUsers(), "DS_USERS", "ID")
				.slot("current-patch", "CURRENT_PATCH_ID").slot("login", "LOGIN").slot("password", "PASSWORD")
				.slot("first-name", "FIRST_NAME").slot("last-name", "LAST_NAME").slot("description", "DESCRIPTION")
				.slot("locked", "LOCKED").slot("create-date", "CREATE_DATE").slot("delete-date", "DELETE_DATE")
				.onInsert("CREATE_DATE", NOW));
			add(all, new Table(PalioMetaData.designerRoles(), "DS_ROLES", "ID")
				.slot("user", "DS_USER_ID").slot("system-id", "SYSTEM_ID"));
			add(all, new Table(PalioMetaData.designerUsersTypes(), "DS_USERS_TYPES", "DS_USER_ID", "P_TREE_TYPE_ID"));

			// Built ahead so the contents companion at the end can share DS_VERSION_FILES and its
			// ID key; the order of add calls does not matter to the HashMap.
			Table files = new Table(VersionerMetaData.files(), "DS_VERSION_FILES", "ID")
				.slot("version", "VERSION_ID").slot("diff-version", "DIFF_VERSION_ID").slot("create-date", "CREATE_DATE")
				.onInsert("CREATE_DATE", NOW);
			add(all, new Table(VersionerMetaData.versions(), "DS_VERSIONS", "ID")
				.slot("parent", "PARENT_ID").slot("name", "NAME").slot("description", "DESCRIPTION").slot("create-date", "CREATE_DATE")
				.onInsert("CREATE_DATE", NOW));
			add(all, files);
			// No stamps and no size column, so writing the content sets only CONTENT.
			add(all, new Table(VersionerMetaData.contents(), files).lob("content", "CONTENT"));
			tables = all;
		}
		return tables;
	}

	private static void add(Map<OmeaPool, Table> all, Table table) {
		// Keyed by the pool itself; a second table for the same pool would replace the first.
		all.put(table.pool, table);
	}

	private static Table getTable(OmeaPool pool) {
		Table table = getTables().get(pool);
		if (table == null) throw new IllegalArgumentException("No table for pool " + pool.getId());
		return table;
	}

	/**
	 * The objects the query chooses, at most maxAllowed of them (0: all). A database error is
	 * thrown as IllegalStateException.
	 */
	public QueryResult getQueryResult(Query query, int maxAllowed) {
		// A companion query reads its owner's table, e.g. object tags gives "select ID, TAG from
		// P_OBJECTS".
		Table table = getTable(query.getPool());
		List<OmeaObject> result = new ArrayList<OmeaObject>();
		try {
			if (query instanceof ReferenceOneOf) {
				// long lists of ids are read in parts
				ReferenceOneOf oneOf = (ReferenceOneOf) query;
				List<OmeaObjectId> targets = oneOf.getTargets();
				String column = table.column(oneOf.getSlot());
				// With 1200 targets the parts are 0–499, 500–999 and 1000–1199. The loop also
				// stops once maxAllowed rows are collected.
				for (int from = 0; from < targets.size() && (maxAllowed <= 0 || result.size() < maxAllowed); from += IN_LIMIT) {
					List<OmeaObjectId> part = targets.subList(from, Math.min(targets.size(), from + IN_LIMIT));
					StringBuilder where = new StringBuilder(" where ").append(column).append(" in (");
					List<Object> params = new ArrayList<Object>(part.size());
					for (int i = 0; i < part.size(); i++) {
						where.append(i > 0 ? ", ?" : "?");
						// Targets must be simple ids; only their keys are bound.
						params.add(((SimplePool.Id) part.get(i)).getKey());
					}
					// The remaining allowance is passed on: with maxAllowed 600 and 500 rows
					// already read, this part may return at most 100.
					read(table, where.append(')').toString(), params, maxAllowed <= 0 ? 0 : maxAllowed - result.size(), result);
				}
			} else {
				List<Object> params = new ArrayList<Object>();
				read(table, where(table, query, params), params, maxAllowed, result);
			}
		} catch (PalioException e) {
			// The cause is kept, so the connector's error stays visible to the caller.
			throw new IllegalStateException("Cannot read " + query, e);
		}
		return new QueryResult(result);
	}

	private String where(Table table, Query query, List<Object> params) {
		// An empty clause makes read select every row of the table.
		if (query instanceof AllObjects) {
			return "";
		} else if (query instanceof ObjectIdentity) {
			OmeaObjectId id = ((ObjectIdentity) query).getId();
			// Left key then right key, the same order as keyCondition's columns.
			if (table.isPair()) {
				params.add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
				params.add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
			} else {
				params.add(((SimplePool.Id) id).getKey());
			}
			return table.keyCondition();
		} else if (query instanceof Equality) {
			OmeaFunction left = ((Equality) query).getLeft();
			OmeaFunction right = ((Equality) query).getRight();
			// In SQL, "= ?" bound to null matches no row, so a comparison with a fixed null on
			// either side becomes "is null".
			if (left instanceof OmeaFunction.Fixed && ((OmeaFunction.Fixed) left).getValue() == null) {
				return " where " + term(table, right, params) + " is null";
			}
			if (right instanceof OmeaFunction.Fixed && ((OmeaFunction.Fixed) right).getValue() == null) {
				return " where " + term(table, left, params) + " is null";
			}
			// The left term is built first so its parameter is queued before the right one's,
			// matching the order of the question marks.
			String first = term(table, left, params);
			return " where " + first + " = " + term(table, right, params);
		}
		throw new IllegalArgumentException("Queries of type " + query.getClass().getName() + " cannot be read from the database");
	}

	private String term(Table table, OmeaFunction function, List<Object> params) {
		// An attribute becomes its column name and adds no parameter. Any other function is cast
		// to Fixed and bound as a value.
		if (function instanceof OmeaFunction.Attribute) {
			return table.column(((OmeaFunction.Attribute) function).getSlot());
		}
		params.add(((OmeaFunction.Fixed) function).getValue());
		return "?";
	}

	private void read(Table table, String where, List<Object> params, int max, List<OmeaObject> result) throws PalioException {
		StringBuilder sql = new StringBuilder("select ");
		// Key columns come first, then slot columns in definition order; toObject reads each row
		// by these positions.
		List<String> columns = table.selectColumns();
		for (int i = 0; i < columns.size(); i++) sql.append(i > 0 ? ", " : "").append(columns.get(i));
		sql.append(" from ").append(table.name).append(where);
		// A max of 0 or less asks for Integer.MAX_VALUE rows, i.e. no limit.
		List rows = connector.read(sql.toString(), params.toArray(), null, 1, max > 0 ? max : Integer.MAX_VALUE, (String) null);
		for (Object row : rows) result.add(table.toObject((Object[]) row));
	}

	/**
	 * Gives the target the SQL that stores the object: an insert for a new object, an update for
	 * a changed one, a delete for one no longer permanent (see the class description for pair and
	 * companion pools).
	 */
	public void sqlOperation(OmeaObject object, SQLTarget target) throws PalioException {
		Table table = getTable(object.getPool());
		if (table.isPair()) {
			PairPool.Id id = (PairPool.Id) object.getId();
			// For a link, only a change of permanence matters.
			if (object.isPermanent() == object.wasPermanent()) return; // a link has nothing to change
			// Both statements below have the left key's mark before the right key's, so the keys
			// are queued in that order.
			target.addQuestionValueToNextBatch(((SimplePool.Id) id.getLeft()).getKey());
			target.addQuestionValueToNextBatch(((SimplePool.Id) id.getRight()).getKey());
			if (object.isPermanent()) {
				target.addBatch("insert into " + table.name + " (" + table.keys[0] + ", " + table.keys[1] + ") values (?, ?)");
			} else {
				// For pages privs this gives " where P_PAGE_ID = ? and P_PRIV_ID = ?".
				target.addBatch("delete from " + table.name + table.keyCondition());
			}
			return;
		}
		Object key = ((SimplePool.Id) object.getId()).getKey();
		// Decides for the whole operation whether LOB values are bound as parameters or written
		// after the statement.
		boolean lobs = connector.needWriteLob();
		// Checked before permanence: a deleted companion empties columns of its owner's row
		// instead of deleting that row.
		if (table.owner != null) {
			updateCompanion(table, object, key, lobs, target);
		} else if (!object.isPermanent()) {
			target.addQuestionValueToNextBatch(key);
			target.addBatch("delete from " + table.name + table.keyCondition());
		} else if (!object.wasPermanent()) {
			// Permanent now but not before: a new row.
			insert(table, object, key, lobs, target);
		} else {
			update(table, object, key, lobs, target);
		}
	}

	private void insert(Table table, OmeaObject object, Object key, boolean lobs, SQLTarget target) {
		// The key column is listed first, so its parameter is queued before any slot value.
		StringBuilder columns = new StringBuilder(table.keys[0]);
		StringBuilder marks = new StringBuilder("?");
		target.addQuestionValueToNextBatch(key);
		List<Object[]> lobWrites = new ArrayList<Object[]>();
		List<String> given = new ArrayList<String>();
		for (Map.Entry<String, String> slot : table.slots.entrySet()) {
			// Readonly slots never reach the statement; their columns keep defaults or take
			// onInsert stamps.
			if (object.getPool().isSlotReadonly(slot.getKey())) continue;
			Object value = value(object, slot.getKey());
			if (value == null) continue; // the column keeps its default
			given.add(slot.getValue());
			columns.append(", ").append(slot.getValue());
			// `mark` queues the value, or for a LOB written apart returns EMPTY_CLOB() or
			// EMPTY_BLOB() with no parameter and queues the content for later.
			marks.append(", ").append(mark(table, slot.getKey(), value, lobs, target, lobWrites));
		}
		for (Map.Entry<String, Object> stamp : table.onInsert.entrySet()) {
			if (given.contains(stamp.getKey())) continue;
			columns.append(", ").append(stamp.getKey());
			marks.append(", ?");
			// NOW becomes a Timestamp of this moment; any other stamp value is bound as given,
			// e.g. Long 0 for DOC_SIZE.
			target.addQuestionValueToNextBatch(stamp.getValue() == NOW ? new Timestamp(System.currentTimeMillis()) : stamp.getValue());
		}
		target.addBatch("insert into " + table.name + " (" + columns + ") values (" + marks + ")");
		// Queued after the insert so each LOB select finds the new row.
		writeLobs(table, key, lobWrites, target);
	}

	private void update(Table table, OmeaObject object, Object key, boolean lobs, SQLTarget target) {
		StringBuilder sets = new StringBuilder();
		List<Object[]> lobWrites = new ArrayList<Object[]>();
		for (Map.Entry<String, String> slot : table.slots.entrySet()) {
			if (object.getPool().isSlotReadonly(slot.getKey())) continue;
			sets.append(sets.length() > 0 ? ", " : "").append(slot.getValue()).append(" = ");
			// Unlike insert, null values are written too, as typed nulls, so clearing a slot
			// empties its column.
			sets.append(mark(table, slot.getKey(), value(object, slot.getKey()), lobs, target, lobWrites));
		}
		// For example, every update of an object, medium or page also sets LAST_UPDATED.
		stamps(table, sets, target);
		// A table with only readonly slots and no stamps gives no statement; no parameter has been
		// queued in that case.
		if (sets.length() == 0) return;
		// Queued last because keyCondition follows the set list.
		target.addQuestionValueToNextBatch(key);
		target.addBatch("update " + table.name + " set " + sets + table.keyCondition());
		writeLobs(table, key, lobWrites, target);
	}

	/**
	 * A companion's slots are columns of its owner's row; a companion no longer permanent empties
	 * them.
	 */
	private void updateCompanion(Table table, OmeaObject object, Object key, boolean lobs, SQLTarget target) {
		StringBuilder sets = new StringBuilder();
		List<Object[]> lobWrites = new ArrayList<Object[]>();
		Object content = null;
		for (Map.Entry<String, String> slot : table.slots.entrySet()) {
			// A companion no longer permanent gives null for every slot; readonly flags are not
			// consulted here.
			Object value = object.isPermanent() ? value(object, slot.getKey()) : null;
			// Remembered so the size column below can be derived from the LOB value.
			if (table.lobs.containsKey(slot.getKey())) content = value;
			sets.append(sets.length() > 0 ? ", " : "").append(slot.getValue()).append(" = ");
			sets.append(mark(table, slot.getKey(), value, lobs, target, lobWrites));
		}
		if (table.sizeColumn != null) {
			sets.append(", ").append(table.sizeColumn).append(" = ?");
			// A byte[2048] gives 2048, a String gives its char count, and null gives 0. The
			// leading comma is safe because every companion table has its LOB slot, so at least
			// one set precedes it.
			long size = content instanceof byte[] ? ((byte[]) content).length : content instanceof String ? ((String) content).length() : 0;
			target.addQuestionValueToNextBatch(Long.valueOf(size));
		}
		stamps(table, sets, target);
		// Key last, matching the where clause after the sets.
		target.addQuestionValueToNextBatch(key);
		target.addBatch("update " + table.name + " set " + sets + table.keyCondition());
		writeLobs(table, key, lobWrites, target);
	}

	private void stamps(Table table, StringBuilder sets, SQLTarget target) {
		for (Map.Entry<String, Object> stamp : table.onUpdate.entrySet()) {
			// Each stamp takes its own current time, so NOW columns may differ by milliseconds.
			sets.append(sets.length() > 0 ? ", " : "").append(stamp.getKey()).append(" = ?");
			target.addQuestionValueToNextBatch(stamp.getValue() == NOW ? new Timestamp(System.currentTimeMillis()) : stamp.getValue());
		}
	}

	/**
	 * The value of a slot as a column value: a reference gives the key of its target.
	 */
	private static Object value(OmeaObject object, String slot) {
		// A reference is stored as the key of its target; an unset reference gives null.
		if (object.getPool().isReference(slot)) {
			OmeaObjectId target = object.getReference(slot);
			return target == null ? null : ((SimplePool.Id) target).getKey();
		}
		return object.getAttribute(slot);
	}

	/**
	 * The SQL standing for the value, adding its parameter. A null is a typed null; a LOB written
	 * apart is an empty LOB here and is queued in lobWrites.
	 */
	private static String mark(Table table, String slot, Object value, boolean lobs, SQLTarget target, List<Object[]> lobWrites) {
		OmeaPool pool = table.pool;
		boolean lob = table.lobs.containsKey(slot);
		// Only non-null LOBs are written apart; a null LOB is bound in the statement itself.
		if (value != null && lob && lobs) {
			lobWrites.add(new Object[] {table.slots.get(slot), value});
			return value instanceof String ? "EMPTY_CLOB()" : "EMPTY_BLOB()";
		}
		if (value == null) {
			// For a reference the null is typed by the referenced pool's key class, e.g. Long for
			// a type reference.
			Class type = pool.isReference(slot) ? ((SimplePool) pool.getReferencedPool(slot)).getKeyClass() : pool.getAttributeClass(slot);
			// The class object is queued in place of the null. A LOB written apart takes Clob for
			// String slots and Blob otherwise, and other date classes become Timestamp.
			if (lob && lobs) value = type == String.class ? Clob.class : Blob.class;
			else value = Date.class.isAssignableFrom(type) ? Timestamp.class : type;
		}
		target.addQuestionValueToNextBatch(value);
		return "?";
	}

	private static void writeLobs(Table table, Object key, List<Object[]> lobWrites, SQLTarget target) {
		for (Object[] write : lobWrites) {
			// LOBs are only in tables with numeric keys, written into the statement as a number
			String select = "select " + write[0] + " from " + table.name + " where " + table.keys[0] + " = " + ((Number) key).longValue();
			// Text goes through the CLOB path and byte arrays through the BLOB path, e.g. "select
			// CONTENT from P_MEDIA where ID = 42".
			if (write[1] instanceof String) target.updateClobAtEnd(select, (String) write[1]);
			else target.updateBlobAtEnd(select, (byte[]) write[1]);
		}
	}

	/**
	 * A pool's table: its name, key columns, the columns of its slots and the columns filled by
	 * the server.
	 */
	private static final class Table {
		final OmeaPool pool;
		final String name;
		final String[] keys;
		/**
		 * Null for a pool with its own table; set for a companion that writes into its owner's
		 * row.
		 */
		final Table owner;
		/**
		 * Slot name to column, kept in definition order. That order fixes the select list,
		 * toObject's row positions and the column order of inserts and updates.
		 */
		final Map<String, String> slots = new LinkedHashMap<String, String>();
		/**
		 * The LOB slots, also present in slots; used only to look up whether a slot is a LOB.
		 */
		final Map<String, String> lobs = new HashMap<String, String>();
		/**
		 * Column to value or NOW. Insertion order is kept so SQL text and parameters line up.
		 */
		final Map<String, Object> onInsert = new LinkedHashMap<String, Object>();
		final Map<String, Object> onUpdate = new LinkedHashMap<String, Object>();
		/**
		 * Null except for media contents.
		 */
		String sizeColumn;

		/**
		 * One key for a simple pool; two for a pair pool, in left-then-right order.
		 */
		Table(OmeaPool pool, String name, String... keys) {
			this.pool = pool;
			this.name = name;
			this.keys = keys;
			this.owner = null;
		}

		/**
		 * The table of a companion pool: the owner's table and keys.
		 */
		Table(OmeaPool pool, Table owner) {
			this.pool = pool;
			// Sharing name and keys makes every read and write of the companion address its
			// owner's rows.
			this.name = owner.name;
			this.keys = owner.keys;
			this.owner = owner;
		}

		Table slot(String slot, String column) {
			slots.put(slot, column);
			return this;
		}

		Table lob(String slot, String column) {
			lobs.put(slot, column);
			// Also registered as an ordinary slot, so the LOB is selected and written like other
			// columns.
			return slot(slot, column);
		}

		Table onInsert(String column, Object value) {
			onInsert.put(column, value);
			return this;
		}

		Table onUpdate(String column, Object value) {
			onUpdate.put(column, value);
			return this;
		}

		/**
		 * The column set to the size of the LOB when a companion is written.
		 */
		Table size(String column) {
			sizeColumn = column;
			return this;
		}

		boolean isPair() {
			return pool instanceof PairPool;
		}

		String column(String slot) {
			String column = slots.get(slot);
			// Raised, for example, when a query compares a slot that has no mapped column.
			if (column == null) throw new IllegalArgumentException("No column for slot " + slot + " of pool " + pool.getId());
			return column;
		}

		String keyCondition() {
			StringBuilder sql = new StringBuilder(" where ");
			// Two keys give " where P_PRIV_ID = ? and P_ROLE_ID = ?".
			for (int i = 0; i < keys.length; i++) sql.append(i > 0 ? " and " : "").append(keys[i]).append(" = ?");
			return sql.toString();
		}

		List<String> selectColumns() {
			List<String> columns = new ArrayList<String>();
			for (String key : keys) columns.add(key);
			// For mime types this gives ID, NAME, VALUE.
			columns.addAll(slots.values());
			return columns;
		}

		/**
		 * The object of a row read with selectColumns.
		 */
		OmeaObject toObject(Object[] row) {
			OmeaObjectId id;
			if (isPair()) {
				PairPool pair = (PairPool) pool;
				// Each side's key is normalized to that side's key class before its id is made.
				id = pair.getObjectId(
						((SimplePool) pair.getLeftPool()).getObjectId(normalize(((SimplePool) pair.getLeftPool()).getKeyClass(), row[0])),
						((SimplePool) pair.getRightPool()).getObjectId(normalize(((SimplePool) pair.getRightPool()).getKeyClass(), row[1])));
			} else {
				id = ((SimplePool) pool).getObjectId(normalize(((SimplePool) pool).getKeyClass(), row[0]));
			}
			OmeaObject object = pool.getFactory().createObject(id, true);
			// Slot values start right after the key columns.
			int i = keys.length;
			for (String slot : slots.keySet()) {
				Object value = row[i++];
				if (pool.isReference(slot)) {
					SimplePool target = (SimplePool) pool.getReferencedPool(slot);
					// A null column leaves the reference unset; otherwise the value becomes an id
					// in the referenced pool.
					object.setReference(slot, value == null ? null : target.getObjectId(normalize(target.getKeyClass(), value)));
				} else {
					object.setAttribute(slot, normalize(pool.getAttributeClass(slot), value));
				}
			}
			return object;
		}

		/**
		 * A value read from the database as the slot's class: numbers as Long, dates as Date,
		 * text as String.
		 */
		static Object normalize(Class type, Object value) {
			if (value == null) return null;
			// A BigDecimal 42 returned by the driver becomes Long 42.
			if (type == Long.class && value instanceof Number && !(value instanceof Long)) return Long.valueOf(((Number) value).longValue());
			// A Timestamp becomes a plain Date with the same milliseconds.
			if (type == Date.class && value instanceof Date && value.getClass() != Date.class) return new Date(((Date) value).getTime());
			if (type == String.class && !(value instanceof String)) return value.toString();
			return value;
		}
	}
}
