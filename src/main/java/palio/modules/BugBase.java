/*
 * Bug tracking module that stores bug reports, their follow-up entries, keywords and free-form
 * parameters in SQL tables reached through a Palio connector. It keeps the lookup lists of
 * priorities, categories, modules, states and info types in the in-memory BugResources cache.
 * Public calls take readable codes, which the private layer turns into resource ids through that
 * cache before building SQL; ids in query results are turned back into codes or names. A bug is a
 * p_bugs row plus a chain of p_bug_info rows: the type-0 row holds the description and stack
 * trace, later rows are comments, and the row with the highest id carries the current state and
 * active flag.
 */
package palio.modules;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import jpalio.modules.PalioParam;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.Utils;
import palio.config.PalioConfig;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnectable;
import palio.connectors.schema.factories.BugBaseScriptFactory;
import palio.modules.core.Module;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Moduł może pracować na dowolnym connectorze wskazanym parametrem konfiguracyjnym "connector".
 */
public class BugBase extends Module implements Constants {

	/**
	 * Schema version passed to createOrUpdateDatabaseForModule and also reported by getVersion, so
	 * the two stay in step.
	 */
	private static final String VERSION = "2.3.0";

	/**
	 * Cache of lookup resources; every conversion between code, name and id in this class goes
	 * through it.
	 */
	private final BugResources bugResources;
	/**
	 * Read once at construction from the bugReportUrl configuration parameter.
	 */
	private final String bugReportUrl;

	/**
	 * Connector przechowujący dane o bugach.
	 */
	private Connector connOrg = null;

	static {
		// Registers the class under the name bugbase when the class is loaded, so the module
		// manager can create it by that name.
		ModuleManager.registerModule("bugbase", BugBase.class, 3);
	}

	/**
	 * Uses the connector named by the connector config parameter when it is set and keeps it in
	 * connOrg; otherwise uses the instance's pusers org connector and leaves connOrg null, which
	 * makes getConnector fall back to the pusers connector. Building BugResources only creates
	 * empty maps, so no table is read before the schema step below has run.
	 */
	public BugBase(Instance instance, Properties parameters) throws PalioException {
		super(instance, parameters);
		Connector conn;

		String connectorParam = this.getConfigParam("connector");
		if (connectorParam != null) {
			conn = instance.getOrgConnector(connectorParam);
			this.connOrg = conn;
		} else {
			conn = instance.getPusersOrgConnector();
		}

		this.bugResources = new BugResources(conn);

		// Creates or upgrades the module tables to VERSION on the chosen connector, before any
		// lookup can trigger the first cache load.
		conn.getAsPalioConnector().createOrUpdateDatabaseForModule(
		    false, "bugbase", BugBase.VERSION, new BugBaseScriptFactory());
		this.bugReportUrl = this.getConfigParam("bugReportUrl");
	}

	@Override
	public String getVersion() {
		return BugBase.VERSION;
	}

	/**
	 * Connector used for reads and writes: the configured org connector when connOrg is set, else
	 * the instance pusers connector.
	 */
	private PalioConnectable getConnector() {
		return (PalioConnectable)
			this.connOrg != null ? this.connOrg.getAsPalioConnector() : this.instance.getPusersConnector();
	}

	/**
	 * A non-null name selects that connector for this one call; null gives the same default as the
	 * no-argument form.
	 */
	private PalioConnectable getConnector(String connector) {
		if (connector != null) {
			return this.instance.getAsPalioConnector(connector);
		} else {
			return (PalioConnectable)
				this.connOrg != null ? this.connOrg.getAsPalioConnector() : this.instance.getPusersConnector();
		}
	}


	/**
	 * Reports pusers when no connector is configured, matching the fallback in getConnector.
	 */
	public String getConnectorName() {
		return this.connOrg != null ? this.connOrg.getName() : "pusers";
	}

	/**
	 * Legacy module accessors map onto MODULE resources in the cache; in the overloads that take a
	 * connector name, that argument is not passed on, so they act on the cache exactly like the
	 * forms without it.
	 */
	@Deprecated
	public Collection getBugModules() throws PalioException {
		return this.bugResources.getResourceByType("MODULE");
	}

	@Deprecated
	public Collection getBugModules(@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.bugResources.getResourceByType("MODULE");
	}

	@Deprecated
	public Object[] getBugModule(Long id) throws PalioException {
		return this.bugResources.getResourceById("MODULE", id);
	}

	@Deprecated
	public Object[] getBugModule(Long id,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.bugResources.getResourceById("MODULE", id);
	}

	@Deprecated
	public Long addBugModule(String name, String description) throws PalioException {
		// Adds a module with a null code; because getResourceByType reads the code index, a module
		// added this way does not appear in getBugModules or getModules.
		return this.bugResources.addResource("MODULE", name, null, description);

	}

	@Deprecated
	public Long addBugModule(String name, String description,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.bugResources.addResource("MODULE", name, null, description);
	}

	@Deprecated
	public void updateBugModule(Long id, String name, String description) throws PalioException {
		this.bugResources.updateResource(id, "MODULE", name, (String)null, description);
	}

	@Deprecated
	public void updateBugModule(Long id, String name, String description,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		this.bugResources.updateResource(id, "MODULE", name, (String)null, description);
	}

	/**
	 * Returns element [1], the name, of the PRIORITY resource whose code matches; the category and
	 * status variants below do the same for their types.
	 */
	@Deprecated
	public String getPriorityName(String priorityId) throws PalioException {
		return (String) this.bugResources.getResourceByCode("PRIORITY", priorityId)[1];
	}

	@Deprecated
	public String getCategoryName(String categoryId) throws PalioException {
		return (String) this.bugResources.getResourceByCode("CATEGORY", categoryId)[1];
	}

	@Deprecated
	public String getStatusName(String status) throws PalioException {
		return (String) this.bugResources.getResourceByCode("STATE", status)[1];
	}

	/**
	 * Public search entry on the default connector; the two trailing arguments default to no
	 * active-only filter and no bug id filter.
	 */
	public Collection getBugs(String title, String keywords, Long module,
			String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId) throws PalioException {
		return this.getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, false, null, this.getConnector());
	}

	/**
	 * Same search with an active-only switch and an exact bug id filter.
	 */
	public Collection getBugs(String title, String keywords, Long module,
			String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId) throws PalioException {
		return this.getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, bugId, this.getConnector());
	}

	/**
	 * Same search against the named connector, or against the default when the name is null.
	 */
	@Deprecated
	public Collection getBugs(String title, String keywords, Long module,
			String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, bugId, this.getConnector(connector));
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long module,
			String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, false, null, this.getConnector(connector));
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long module,
			String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, null, this.getConnector(connector));
	}

	public Collection getBugs(String title, String keywords, Long module,
			String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive) throws PalioException {
		return this.getBugs(title, keywords, module, category, priority, after, before, status, pageId, objectId, onlyActive, null, this.getConnector());
	}

	/**
	 * Lists bugs created in the last seven days: 1000*60*60*24*7 is 604,800,000 ms, which fits in
	 * an int, and subtracting it from now gives the lower bound passed as after.
	 */
	public Collection getBugs() throws PalioException {
		Date after = new Date();
		long millis = after.getTime();
		millis -= 1000 * 60 * 60 * 24 * 7; // tydzień w milisekundach
		after.setTime(millis);
		return this.getBugs(null, null, null, null, null, after, null, null,
		                    null, null);
	}

	@Deprecated
	public Collection getBugs(@PalioParam(meaning =
		PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		Date after = new Date();
		long millis = after.getTime();
		millis -= 1000 * 60 * 60 * 24 * 7; // tydzień w milisekundach
		after.setTime(millis);
		return this.getBugs(null, null, null, null, null, after, null,
		                    null, null, null, connector);
	}

	/**
	 * Search by title fragment, keywords and module only, with no date limit.
	 */
	public Collection getBugs(String title, String keywords, Long moduleId)
	throws PalioException {
		return this.getBugs(title, keywords, moduleId, null, null, null, null,
		                    null, null, null);
	}

	@Deprecated
	public Collection getBugs(String title, String keywords, Long moduleId,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.getBugs(title, keywords, moduleId, null, null, null, null,
		                    null, null, null, connector);
	}

	/**
	 *
	 * [0] id
	 * [1] title
	 * [2] category_id
	 * [3] module_id
	 * [4] module name
	 * [5] priority kod
	 * [6] submitter id
	 * [7] submitter login
	 * [8] submission date
	 * [9] status kod
	 * [10] page_id
	 * [11] object_id
	 * [12] content
	 * [13] stack trace
	 * [14] list--&gt;(userId,login,submissionDate,infoTypeId,stateId,content,stackTrace)
	 * [15] keywords
	 */
	public Object[] getBug(Long bugId) throws PalioException {
		// Priority and state ids are turned into codes before the array is returned; null when no
		// bug has this id.
		return this.getBug(bugId, this.getConnector());
	}

	public Object[] getBug(Long bugId, @PalioParam(meaning =
			PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.getBug(bugId, this.getConnector(connector));
	}

	/**
	 * @param keywords rozdzielane przecinkami
	 */
	public Long addBug(String category, Long module, String priority,
			String title, String keywords, String content, Boolean stackTrace,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId) throws PalioException {
		// Category and priority are codes; the private overload turns them into resource ids, and
		// a null or unknown code stores a null id.
		return this.addBug(category, module, priority, title, keywords, content, stackTrace, pageId, objectId, this.getConnector());
	}

	public Long addBug(String category, Long module, String priority,
			String title, String keywords, String content, Boolean stackTrace,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		return this.addBug(category, module, priority, title, keywords, content, stackTrace, pageId, objectId, this.getConnector(connector));
	}

	/**
	 * Appends an info row of type 1 (the built-in Komentarz type) by the session user with the
	 * given state code; that state becomes the bug's current one because the queries read the
	 * newest info row.
	 */
	public void addBugComment(Long bugId, String status, String content) throws PalioException {
		Long userId = Instance.getCurrent().getSession().getUserID();
		Date now = new Date();
		String stack = null;

		this.addBugInfo(bugId, userId, Constants.LONG_ONE, status, now, content, stack, this.getConnector());
	}

	public void addBugComment(Long bugId, String status, String content,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector) throws PalioException {
		Long userId = Instance.getCurrent().getSession().getUserID();
		Date now = new Date();
		String stack = null;

		this.addBugInfo(bugId, userId, Constants.LONG_ONE, status, now, content, stack, this.getConnector(connector));
	}

	/**
	 * Synchronized on the module instance, so parameter writes from different threads run one at a
	 * time. The id comes from the P_BUG_PARAMS_S sequence before either insert path.
	 */
	public synchronized void addBugParam(Long bugId, String name, Object value) throws PalioException {
		PalioConnectable connector =  this.getConnector();
		Long id = connector.getSequence("P_BUG_PARAMS_S");
		// On connectors that need LOB writes, the row is inserted with EMPTY_CLOB() and the text
		// is written through a select for update inside one transaction; other connectors bind the
		// string directly. Values are stored as toString() text, and null stays null.
		if (connector.needWriteLob()) {
			try {
				connector.transactionStart();
				connector.write("insert into p_bug_params (id, bug_id, name, value) values(?,?,?,EMPTY_CLOB())",
				                new Object[]{id, bugId, name});
				connector.writeLob("select value from p_bug_params where id=? for update",
				                   new Object[]{id}, value == null ? null : value.toString());
				connector.commit();
				connector.transactionStop();
			} catch (Exception e) {throw new PalioException(e);}
		} else {
			connector.write("insert into p_bug_params (id, bug_id, name, value) values(?,?,?,?)",
			                new Object[]{id, bugId, name, value == null ? null : value.toString()});
		}
	}

	/**
	 * Reads one value by bug id and name and casts it to String; null when no row matches.
	 */
	public Object getBugParam(Long bugId, String name) throws PalioException {
		try {
			String queryKw = "select value from p_bug_params where bug_id = ? and name = ? ";
			Object[] row = this.getConnector().readLine(queryKw, new Object[]{
				bugId, name});
			String value;
			if (row != null) {
				value = (String) row[0];
			} else {
				value = null;
			}
			return value;
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Records the current request's URL parts and every request parameter as bug params, each
	 * through its own addBugParam call.
	 */
	public void addBugPageStartParams(Long bugId) throws PalioException {
		Current cur = Instance.getCurrent();

		String queryString = cur.getRequest().getQueryString();
		this.addBugParam(bugId, "queryString", queryString);

		String requestURI = cur.getRequest().getRequestURI();
		this.addBugParam(bugId, "requestURI", requestURI);

		String servletPath = cur.getRequest().getServletPath();
		this.addBugParam(bugId, "servletPath", servletPath);

		String serverName = cur.getRequest().getServerName();
		this.addBugParam(bugId, "serverName", serverName);

		String scheme = cur.getRequest().getScheme();
		this.addBugParam(bugId, "scheme", scheme);

		Map requestParamMap = cur.getRequest().getParameterMap();

		Iterator it = requestParamMap.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			// A parameter counts as a GET parameter when its name appears anywhere in the raw
			// query string, a plain substring test: with query id=5, the names id and d both
			// match. Only the first value of a multi-valued parameter is stored.
			if (queryString != null && queryString.indexOf(name) != -1) {
				this.addBugParam(bugId, "getParam=" + name,
				             ((String[]) requestParamMap.get(name))[0]);
			} else {
				this.addBugParam(bugId, "postParam=" + name,
				             ((String[]) requestParamMap.get(name))[0]);
			}
		}
	}

	/**
	 * Zwraca parametry błędu wraz z jego danymi.
	 */
	public Map getBugParams(Long bugId) throws PalioException {
		// Loading the bug first makes the method return null for an unknown id before any
		// parameter is read.
		Object[] bug = this.getBug(bugId);
		if (bug == null) {
			return null;
		}
		List paramsNamesList = this.getConnector().read("select name,value from p_bug_params where bug_id=?", new Object[]{bugId});
		Object[] row;
		HashMap map = new HashMap();
		Iterator it = paramsNamesList.listIterator();
		while (it.hasNext()) {
			row = (Object[]) it.next();
			// Values are stored as text; a later row with the same name overwrites an earlier one
			// in the map.
			map.put(row[0], row[1] != null ? row[1].toString() : null);
		}
		// Bug fields go in after the stored params, so a param named like bugId is overwritten by
		// the bug's own value. The keys follow the index layout documented on getBug.
		map.put("bugId", bug[0]);
		map.put("bugTitle", bug[1]);
		map.put("bugKategory", bug[2]);
		map.put("bugModuleId", bug[3]);
		map.put("bugModuleName", bug[4]);
		map.put("bugPriority", bug[5]);
		map.put("bugUserId", bug[6]);
		map.put("bugUserName", bug[7]);
		map.put("bugDate", bug[8]);
		map.put("bugStatus", bug[9]);
		map.put("bugPage", bug[10]);
		map.put("bugObject", bug[11]);
		map.put("bugComment", bug[12]);
		map.put("bugStackTrace", bug[13]);
		map.put("bugComments", bug[14]);
		map.put("bugTags", bug[15]);
		return map;
	}

	public void addBugPageCurrentParams(Long bugId) throws PalioException {

		// Each entry of the cloned parameter map holds an array; only its first element is stored,
		// under the currentParam= prefix.
		Map paramMap = Instance.getCurrent().getParamsClone();
		Iterator it = paramMap.keySet().iterator();
		Object[] tmpObj = null;
		while (it.hasNext()) {
			String name = (String) it.next();
			tmpObj = (Object[]) paramMap.get(name);
			this.addBugParam(bugId, "currentParam=" + name, tmpObj[0] != null ? tmpObj[0].toString() : null);
		}
	}

	/**
	 * Posts params as a form body to url and returns the response text, each line ending in a
	 * newline. headerProperties works both ways: its entries with a non-empty key become request
	 * headers, and after the response it is cleared and refilled with the response header fields.
	 */
	public static String urlPostBug(String url, String user, String password, String charset, Map headerProperties, Map params) throws PalioException {
		StringBuilder content = new StringBuilder();
		BufferedReader reader = null;
		try {
			URL bugUrl = new URL(url);
			URLConnection urlConnection = bugUrl.openConnection();
			urlConnection.setDoOutput(true);

			// nagłówki muszą być ustawione przed otwarciem strumienia wyjściowego
			if (headerProperties != null) {
				Iterator it1 = headerProperties.entrySet().iterator();
				while (it1.hasNext()) {
					Map.Entry entry = (Map.Entry) it1.next();
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					if (Utils.isFilled(key)) {
						urlConnection.setRequestProperty(key, value);
					}
				}
			}

			// The body is name=value& for each param followed by koniec=ok, so it never ends in a
			// stray ampersand; for params {a: x y} it is a=x+y&koniec=ok. Only values are
			// URL-encoded, with the configured Palio charset; names are written as given.
			DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
			Iterator it = params.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				Object tmpObj = params.get(name);
				String inputContent = name + '=' +
				                      URLEncoder.encode(tmpObj != null ? tmpObj.toString() : "", PalioConfig.getCharset()) + '&';
				output.writeBytes(inputContent);
			}
			String inputContent = "koniec=ok";
			output.writeBytes(inputContent);
			output.flush();
			output.close();

			//czytamy wynik zapytania
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset == null ? "ISO-8859-2" : charset));
			// The response is decoded with charset, or with ISO-8859-2 when charset is null,
			// whatever charset encoded the request.
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line).append('\n');
			}
			// Response headers replace the caller's request headers in the same map; for HTTP
			// connections the status line appears under a null key.
			if (headerProperties != null) {
				headerProperties.clear();
				Iterator it1 = urlConnection.getHeaderFields().entrySet().iterator();
				while (it1.hasNext()) {
					Map.Entry entry = (Map.Entry) it1.next();
					headerProperties.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (IOException ex) {
			throw new PalioException(ex);
		} finally {
			// Close failures are ignored so they cannot replace an exception already thrown from
			// the try block.
			try {
				if (reader != null) {reader.close();}
			} catch (IOException e){}

		}
		return content.toString();
	}

	/**
	 * Marks every info row of the bug inactive. A later addBugComment inserts a new row with
	 * active Y, and since onlyActive filters on the newest row, the bug then counts as active
	 * again.
	 */
	public void closeBug(Long bugId) throws PalioException {
		closeBug(bugId, this.getConnector());
	}


	//******************************************************************
	//*** private section
	//******************************************************************
	/**
	 * @param keywords rozdzielane przecinkami lub średnikami
	 */
	private Long addBug(String category, Long module, String priority, String title, String keywords, String content, Boolean stackTrace, Long pageId, Long objectId, PalioConnectable con) throws PalioException {
		// Turns category and priority codes into ids; null or unknown codes give null ids because
		// getId maps a missing resource to null.
		return this.addBug(this.getId(this.getCategoryByCode(category)),module,this.getId(this.getPriorityByCode(priority)),title,keywords,content,stackTrace,pageId,objectId,con);
	}

	private Long addBug(Long categoryId, Long moduleId, Long priorityId, String title, String keywords, String content, Boolean stackTrace, Long pageId, Long objectId, PalioConnectable con) throws PalioException {
		// The bug id is taken from P_BUGS_S before any insert, so the info and keyword rows can
		// reference it.
		Long bugId = con.getSequence("P_BUGS_S");

		Long userId = Instance.getCurrent().getSession().getUserID();
		Date now = new Date();
		String stack = null;

		try {
			// The stack trace is the session's last exception printed in full, taken only when
			// stackTrace is true and an exception is recorded; otherwise the info row gets a null
			// stack trace.
			if (stackTrace) {
				Throwable ex = Instance.getCurrent().getLastException();
				if (ex != null) {
					StringWriter stringWriter = new StringWriter();
					PrintWriter printWriter = new PrintWriter(stringWriter);
					ex.printStackTrace(printWriter);
					printWriter.flush();
					stack = stringWriter.toString();
				}
			}
			con.write("insert into p_bugs (id, bug_category_id, bug_module_id, bug_priority_id, p_user_id, creation_date, title, err_page_id, err_object_id) values(?,?,?,?,?,?,?,?,?)",
				new Object[]{bugId, categoryId, moduleId, priorityId, userId, now, title, pageId, objectId});

			// The first info row has type 0 (Błąd) and state code A; getBug2 reads the description
			// from this type-0 row.
			this.addBugInfo(bugId, userId, LONG_ZERO, "A", now, content, stack, con);

			// Keywords may be separated by semicolons or commas and are trimmed; the TreeSet drops
			// duplicates, so " b; a,b" links keywords a and b once each, in sorted order.
			if (Utils.isFilled(keywords)) {
				// zapisz słowa kluczowe
				keywords = keywords.replace(";", ",");   // zamiana ";" na "," jesli ktoś uzyje za ,
				String[] kwt = keywords.split(",");
				for (int i = 0; i < kwt.length; i++) {
					kwt[i] = kwt[i].trim(); // trim słów jesli ktoś mi da przecinek + spacja
				}

				Set newSet = new TreeSet(Arrays.asList(kwt));

				String kw;
				Long kwId;
				for (Iterator it = newSet.iterator(); it.hasNext();) {
					kw = (String) it.next();
					// Each keyword is looked up or created, then linked to the bug through
					// p_bugs_keywords.
					kwId = this.getKeywordId(kw, con);
					con.write("insert into p_bugs_keywords(bugs_id, keyword_id) values (?,?)",
					          new Object[]{bugId, kwId});
				}
			}

			return bugId;
		} catch (Exception e) {
			throw new PalioException(e);
		}
	}

	/**
	 * Turns the numeric info type into its INFOTYPE code and the state code into a STATE id; with
	 * the built-in types, LONG_ZERO becomes code 0 and resolves back to id 0.
	 */
	private Long addBugInfo(Long bugId, Long userId, Long type, String status, Date date,
			String content, String stack, PalioConnectable con) throws PalioException {
		return this.addBugInfo(bugId,userId, this.getId(this.getInfoTypeByCode(type.toString())),this.getId(this.getStateByCode(status)),date,content,stack,con);
	}

	private Long addBugInfo(Long bugId, Long userId, Long typeId, Long statusId, Date date,
			String content, String stack, PalioConnectable con) throws PalioException {
		// A null connector falls back to the default connector.
		if (con == null) {
			con = this.getConnector();
		}
		Long bugInfoId = con.getSequence("P_BUG_INFO_S");

		Long status = statusId;
		Long type = typeId;
		// LOB connectors insert empty CLOBs first, then fill content, and the stack trace only
		// when it is non-empty, inside one transaction. In both branches new info rows start with
		// active Y.
		if (con.needWriteLob()) {
			con.write("insert into p_bug_info (id, bugs_id, p_user_id, info_type_id, submission_date, state_id, content, stack_trace, active ) values (?, ?, ?, ?, ?, ?,EMPTY_CLOB(),EMPTY_CLOB(), 'Y')",
				new Object[]{bugInfoId, bugId, userId, type, date, status});
			con.transactionStart();
			con.writeLob("select content from p_bug_info where id=? for update",
				new Object[]{bugInfoId}, content);

			if (Utils.isFilled(stack)) {
				con.writeLob("select stack_trace from p_bug_info where id=? for update",
					new Object[]{bugInfoId}, stack);
			}
			con.commit();
			con.transactionStop();
		} else {
			con.write("insert into p_bug_info (id, bugs_id, p_user_id, info_type_id, submission_date, state_id, content, stack_trace, active) values (?, ?, ?, ?, ?, ?,?,?, 'Y')",
				new Object[]{bugInfoId, bugId, userId, type, date, status, content, stack});
		}
		return bugInfoId;
	}

	/**
	 * Exact-match lookup on the stored text; a keyword not found is inserted with a new
	 * P_BUG_KEYWORDS_S id. Case is kept as given, while the search in getBugs compares lower-cased
	 * text.
	 */
	private Long getKeywordId(String keyword, PalioConnectable con) throws PalioException {
		Object[] row = con.readLine("select id from p_bug_keywords where content=?", new Object[]{keyword});
		if (row != null) {
			return (Long) row[0];
		}
		Long keywordId = con.getSequence("P_BUG_KEYWORDS_S");
		con.write("insert into p_bug_keywords (id, content) values (?,?)",
			new Object[]{keywordId, keyword});
		return keywordId;
	}

	private static void closeBug(Long bugId, PalioConnectable con) throws PalioException {
		con.write("update P_BUG_INFO set ACTIVE='N' where bugs_id = ?",
		          new Object[]{bugId});
	}

	/**
	 * Deletes only the database row; the BugResources indexes keep the category until reload.
	 */
	private void deleteBugCategory(Long categoryId,
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) SQLConnectable con) throws PalioException {
		con.write("delete from P_BUG_CATEGORIES where id = ?", new Object[]{categoryId});
	}

	/**
	 * Turns codes into ids as addBug does; a null or unknown code gives a null id, which the query
	 * builder treats as no filter.
	 */
	private Collection getBugs(String title, String keywords, Long module, String category, String priority, Date after, Date before, String status,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId, PalioConnectable con) throws PalioException {
		Collection<Object[]> collection = this.getBugs(title, keywords, module, this.getId(this.getCategoryByCode(category)),this.getId(this.getPriorityByCode(priority)),after,before,this.getId(this.getStateByCode(status)),pageId,objectId,onlyActive,bugId, con);
		return collection;
	}

	private Collection getBugs(String title, String keywords, Long moduleId, Long categoryId, Long priorityId, Date after, Date before, Long stateId,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId,
			@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long objectId, Boolean onlyActive, Long bugId, PalioConnectable con) throws PalioException {
		// Each set filter appends one condition and one bound value, so params stay in the same
		// order as the ? marks. The join keeps only each bug's newest info row, whose state and
		// active flag stand for the bug's current status.
		StringBuilder queryBuffer = new StringBuilder();
		ArrayList params = new ArrayList(10);
		queryBuffer.append ("select b.id, b.title, b.bug_category_id, "+
			"b.bug_module_id, null, b.bug_priority_id, p.id, p.login, "+
			"b.creation_date, "+
			"(select count(*) from p_bug_info where bugs_id=b.id and info_type_id<>0), "+
			" i.submission_date, i.state_id, err_page_id,err_object_id, i.active "+
			" from p_users p, p_bug_info i, p_bugs b "+
			" where p.id = b.p_user_id "+
			" and i.id = (select max(id) from p_bug_info where bugs_id=b.id)");
		if (Utils.isFilled(title)) {
			queryBuffer.append("and b.title like ? ");
			// Title filter is a substring match: title err becomes like %err%.
			params.add("%" + title + "%");
		}
		if (Utils.isFilled(keywords)) {
			queryBuffer
				.append("and b.id in ")
				.append("(select bugs_id from p_bugs_keywords where keyword_id in ")
				.append("(select id from p_bug_keywords where lower(content) in (");
			// Keywords are split on commas, trimmed and lower-cased, one ? each: "a, B" gives
			// lower(content) in (?,?) with a and b, so a bug matches if it has any of them.
			String[] kwt = keywords.split(",");
			for (int i = 0; i < kwt.length; i++) {
				kwt[i] = kwt[i].trim();
				if (i > 0) {
					queryBuffer.append(',');
				}
				queryBuffer.append('?');
				params.add(kwt[i].toLowerCase());
			}
			queryBuffer.append(")))");
		}
		// A zero id is treated like null, meaning no filter; the same holds for category, priority
		// and state.
		if (moduleId != null && moduleId != 0) {
			queryBuffer.append("and b.bug_module_id=? ");
			params.add(moduleId);
		}
		if (categoryId != null && categoryId != 0) {
			queryBuffer.append("and b.bug_category_id=? ");
			params.add(categoryId);
		}
		if (priorityId != null && priorityId != 0) {
			queryBuffer.append("and b.bug_priority_id=? ");
			params.add(priorityId);
		}
		// Both date bounds are inclusive.
		if (before != null) {
			queryBuffer.append("and b.creation_date<=? ");
			params.add(before);
		}
		if (after != null) {
			queryBuffer.append("and b.creation_date>=? ");
			params.add(after);
		}
		if (stateId != null && stateId != 0) {
			queryBuffer.append("and i.state_id=? ");
			params.add(stateId);
		}
		if (objectId != null) {
			queryBuffer.append("and b.err_object_id=? ");
			params.add(objectId);
		}
		if (pageId != null) {
			queryBuffer.append("and b.err_page_id=? ");
			params.add(pageId);
		}
		// Unboxed directly, so onlyActive must not be null.
		if (onlyActive) {
			queryBuffer.append("and i.active='Y' ");
		}
		if (bugId != null) {
			queryBuffer.append("and b.id = ? ");
			params.add(bugId);
		}

		queryBuffer.append(" order by b.creation_date desc ");

		// Result columns: [0] id, [1] title, [2] category id, [3] module id, [4] module name slot,
		// [5] priority, [6] user id, [7] login, [8] creation date, [9] comment count, [10] last
		// info date, [11] state, [12] page id, [13] object id, [14] active flag.
		List<Object[]> result = con.read(queryBuffer.toString(),
			params.toArray());
		// Ids in each row are replaced in place: the module id becomes the module name, or the raw
		// id when the module is unknown; priority and state ids become codes, and stay as ids when
		// the lookup fails.
		for (Object[] row : result) {
			try {
				row[4] = this.getName(this.getModuleById((Long)row[3]));
			} catch (PalioException e) {
				row[4] = row[3];
			}
			try {
				row[5] = this.getCode(this.getPriorityById((Long)row[5]));
			} catch (PalioException e) {}
			try {
				row[11] = this.getCode(this.getStateById((Long)row[11]));
			} catch (PalioException e) {}
		}
		return result;
	}

	@Deprecated
	private Object[] getBug(Long bugId, PalioConnectable con) throws PalioException {
		// Unlike the search, an unknown priority or state id makes getCode throw here instead of
		// leaving the id in place.
		Object[] row =  this.getBug2(bugId, con);
		if (row==null){
			return null;
		}
		row[5] = this.getCode(this.getPriorityById((Long)row[5]));
		row[9] = this.getCode(this.getStateById((Long)row[9]));
		return row;
	}

	/**
	 * Assembles the 16-element bug array documented on getBug from four queries: the bug with its
	 * newest info row, the type-0 description, the list of later entries, and the keywords.
	 */
	private Object[] getBug2(Long bugId, PalioConnectable con) throws PalioException {
		// informacje o bugu
		String query =
			"select b.id, b.title, b.bug_category_id, "+
			"b.bug_module_id, null, b.bug_priority_id, p.id, p.login, b.creation_date, i.state_id, err_page_id,err_object_id "+
			"from p_users p, p_bug_info i, p_bugs b "+
			"where p.id = b.p_user_id "+
			" and i.id = (select max(id) from p_bug_info where bugs_id=b.id) "+
			"and b.id = ?";
		Object[] bugRow = con.readLine(query,  new Object[]{bugId});
		if (bugRow==null){
			return null;
		}
		// The bug's module id may be null or missing from the MODULE cache. getModuleById returns null
		// for an unknown or null id, and the module name is then left null.
		Object[] moduleRow = this.getModuleById((Long)bugRow[3]);
		bugRow[4] = moduleRow != null ? moduleRow[1] : null;
		// The first query fills [0] to [11]; the wider array leaves [12] to [15] for the remaining
		// queries.
		Object[] bugRow2 = new Object[16];
		System.arraycopy(bugRow, 0, bugRow2, 0,  bugRow.length);

		// opis bugu
		String query2 =
			"select i.content, i.stack_trace "+
			"from p_users p, p_bug_info i "+
			"where p.id = i.p_user_id "+
			"and i.bugs_id=? and info_type_id=0 order by i.id";
		// Description and stack trace come from the type-0 info row, the one addBug writes.
		Object[] contentRow = con.readLine(query2,  new Object[]{bugId});
		bugRow2[12] = contentRow[0];
		bugRow2[13] = contentRow[1];
		// informacje
		String query3 =
			"select p.id, p.login, i.submission_date, i.info_type_id, i.state_id, i.content, "+
			"i.stack_trace from p_users p, p_bug_info i "+
			"where p.id = i.p_user_id "+
			"and i.bugs_id=? and info_type_id<>0 order by i.id";
		// Each list row is (userId, login, submissionDate, infoTypeId, stateId, content,
		// stackTrace), ordered by id, with ids left unconverted.
		bugRow2[14] = con.read(query3,  new Object[]{bugId});
		// odczyt słów kluczowych
		String queryKw = "select content from p_bug_keywords where id in (select keyword_id from p_bugs_keywords where bugs_id=?)";
		List keywordRows = con.read(queryKw, new Object[]{bugId});
		StringBuilder sb = new StringBuilder();
		int i = 0;
		String kw;
		// Keywords are joined with a comma and a space, giving an empty string when the bug has
		// none.
		for (Iterator it = keywordRows.iterator(); it.hasNext();) {
			Object[] row = (Object[]) it.next();
			kw = (String) row[0];
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(kw);
			i++;
		}
		bugRow2[15] = sb.toString();
		return bugRow2;
	}


	/**
	 * In-memory cache of P_BUG_RESOURCES rows laid out as [0] id, [1] name, [2] code, [3]
	 * description, [4] type, indexed three ways per type. The same row object is shared by the
	 * three indexes, and only the five types set up by preload are accepted.
	 */
	public class BugResources {
		private HashMap<String, HashMap<Object, Object[]>> resourceById;
		/**
		 * Name and code indexes are TreeMaps, so their values come out sorted by key; a later row
		 * with the same name or code replaces the earlier one.
		 */
		private HashMap<String, TreeMap<Object, Object[]>> resourceByName;
		private HashMap<String, TreeMap<Object, Object[]>> resourceByCode;
		private Connector con;
		/**
		 * Set by load; while it is false, each lookup loads on first use.
		 */
		private boolean loaded = false;

		public BugResources() {
			this.preload();
		}

		public BugResources(Connector connector) {
			this.con = connector;
			this.preload();
		}

		/**
		 * Creates empty maps for the five known types; the presence of a type key is what the
		 * other methods test to reject an unknown type.
		 */
		private void preload() {
			this.resourceById = new HashMap<String, HashMap<Object, Object[]>>();
			this.resourceById.put("PRIORITY", new HashMap<Object, Object[]>());
			this.resourceById.put("CATEGORY", new HashMap<Object, Object[]>());
			this.resourceById.put("MODULE", new HashMap<Object, Object[]>());
			this.resourceById.put("STATE", new HashMap<Object, Object[]>());
			this.resourceById.put("INFOTYPE", new HashMap<Object, Object[]>());
			this.resourceByName = new HashMap<String, TreeMap<Object, Object[]>>();
			this.resourceByName.put("PRIORITY", new TreeMap<Object, Object[]>());
			this.resourceByName.put("CATEGORY", new TreeMap<Object, Object[]>());
			this.resourceByName.put("MODULE", new TreeMap<Object, Object[]>());
			this.resourceByName.put("STATE", new TreeMap<Object, Object[]>());
			this.resourceByName.put("INFOTYPE", new TreeMap<Object, Object[]>());
			this.resourceByCode = new HashMap<String, TreeMap<Object, Object[]>>();
			this.resourceByCode.put("PRIORITY", new TreeMap<Object, Object[]>());
			this.resourceByCode.put("CATEGORY", new TreeMap<Object, Object[]>());
			this.resourceByCode.put("MODULE", new TreeMap<Object, Object[]>());
			this.resourceByCode.put("STATE", new TreeMap<Object, Object[]>());
			this.resourceByCode.put("INFOTYPE", new TreeMap<Object, Object[]>());
		}

		/**
		 * Clears and rebuilds all indexes from the database; setDefaultConnector calls it after
		 * switching connectors.
		 */
		private void reload() throws PalioException {
			this.loaded = false;
			this.resourceById.clear();
			this.resourceByName.clear();
			this.resourceByCode.clear();
			this.preload();
			this.load();
		}

		/**
		 * Reads through the enclosing module's getConnector rather than the con field. The two
		 * INFOTYPE rows with ids 0 and 1 are not in the table and are added on every load. Rows of
		 * a type outside the five known ones are skipped, and rows without a code stay out of the
		 * code index.
		 */
		private void load() throws PalioException {
			LinkedList results =
				BugBase.this.getConnector().read("select ID, NAME, CODE, DESCRIPTION, TYPE from P_BUG_RESOURCES");
			results.add(new Object[]{Constants.LONG_ZERO, "Błąd",
			                                    "0", "Informacja o błędzie",
			                                    "INFOTYPE"});
			results.add(new Object[]{Constants.LONG_ONE, "Komentarz",
			                                    "1", "Komentarz do błędu",
			                                    "INFOTYPE"});
			Iterator i = results.iterator();
			while (i.hasNext()) {
				Object[] row = (Object[]) i.next();

				if (this.resourceById.containsKey(row[4])) {
					((Map<Object, Object[]>) this.resourceById.get(row[4])).put(row[0], row);
					((Map<Object, Object[]>) this.resourceByName.get(row[4])).put(row[1], row);
					if (row[2] != null) {
						((Map<Object, Object[]>) this.resourceByCode.get(row[4])).put(row[2], row);
					}
				}
			}
			this.loaded = true;
		}

		/**
		 * Writes the row and updates the indexes in place, with no reload; an unknown type throws
		 * before any database write.
		 */
		public Long addResource(String resourceType, String name, String code, String description)
				throws PalioException {
			if (this.resourceById.containsKey(resourceType)) {
				PalioConnectable pcon = BugBase.this.getConnector();
				Long id = pcon.getSequence("P_BUG_RESOURCES_S");
				Object[] row = {id, name, code, description, resourceType};
				pcon.write("insert into p_bug_resources  (id, name, code, description,type ) "+
				           " values (?, ?, ?, ?, ?)", row);

				this.resourceById.get(resourceType).put(id, row);
				this.resourceByName.get(resourceType).put(name, row);
				if (code != null) {
					this.resourceByCode.get(resourceType).put(code, row);
				}
				return id;
			}
			throw new PalioException("Invalid resource Type");
		}

		public Long updateResource(Long id, String resourceType, String name, String code, String description) throws PalioException {

			if (this.resourceById.containsKey(resourceType)) {
				BugBase.this.getConnector().write("update p_bug_resources set "+
					"type=?, name=?, code=?, description=? where id=?",
					new Object[]{resourceType, name, code, description, id});
				Object[] row = {id, name, code, description, resourceType};
				// Old name and code keys are removed before the new row goes in, so a renamed or
				// recoded entry cannot still be found under its old keys.
				Object[] old = this.resourceById.get(resourceType).get(id);
				if (old != null) {
					this.resourceByName.get(resourceType).remove(old[1]);
					if (old[2] != null) {
						this.resourceByCode.get(resourceType).remove(old[2]);
					}
				}
				this.resourceById.get(resourceType).put(id, row);
				this.resourceByName.get(resourceType).put(name, row);
				if (code != null) {
					this.resourceByCode.get(resourceType).put(code, row);
				}
				return id;
			}
			throw new PalioException("Invalid resource Type");
		}

		public Long delResource(Long id, String resourceType) throws PalioException {
			// The lookup may trigger the first load; an id that is null or not cached leads to the
			// exception below even if the database holds the row.
			Object[] row = this.getResourceById(resourceType, id);
			if (row != null) {
				BugBase.this.getConnector().write("delete from p_bug_resources where id=?", new Object[]{id});
				this.resourceById.get(resourceType).remove(id);
				this.resourceByName.get(resourceType).remove(row[1]);
				if (row[2] != null) {
					this.resourceByCode.get(resourceType).remove(row[2]);
				}
				return id;
			}
			throw new PalioException("Brak elementu o ID:" + id + " i Typie:" + resourceType + " do usunięcia.");
		}

		/**
		 * A null id returns null without loading; an unknown type throws, and an unknown id in a
		 * known type returns null. The name and code lookups follow the same rules.
		 */
		public Object[] getResourceById(String resourceType, Long id) throws PalioException {
			if (id == null) {
				return null;
			}

			if (!this.loaded) {
				this.load();
			}
			if (this.resourceById.containsKey(resourceType)) {
				return (Object[]) this.resourceById.get(resourceType).get(id);
			}
			throw new PalioException("Invalid resource Type");
		}

		public Object[] getResourceByName(String resourceType, String name) throws PalioException {

			if (name == null) {
				return null;
			}

			if (!this.loaded) {
				this.load();
			}
			if (this.resourceByName.containsKey(resourceType)) {
				return (Object[]) this.resourceByName.get(resourceType).get(name);
			}
			throw new PalioException("Invalid resource Type");
		}

		public Object[] getResourceByCode(String resourceType, String code) throws PalioException {
			if (code == null) {
				return null;
			}
			if (!this.loaded) {
				this.load();
			}
			if (this.resourceByCode.containsKey(resourceType)) {
				return (Object[]) this.resourceByCode.get(resourceType).get(code);
			}
			throw new PalioException("Invalid resource Type");
		}

		/**
		 * Lists the type's entries from the code index, so entries without a code are left out and
		 * the order is by code.
		 */
		public Collection<Object[]> getResourceByType(String resourceType) throws PalioException {
			if (resourceType == null) {
				return null;
			}
			if (!this.loaded) {
				this.load();
			}
			if (this.resourceByCode.containsKey(resourceType)) {
				return this.resourceByCode.get(resourceType).values();
			}
			throw new PalioException("Invalid resource Type");
		}
	}

    /**
     * Rebuilds the cache so lookups pick up resource rows changed outside this module instance.
     */
    public void reloadModuleResources() throws PalioException {
		this.bugResources.reload();
    }

	/**
	 * Null or data clears connOrg, so getConnector falls back to the pusers connector, and sets
	 * the cache's con to the Palio org connector. Any other name must resolve to an org connector,
	 * or this throws with connOrg already set to null. Both paths reload the cache.
	 */
	public void setDefaultConnector(String name) throws PalioException {
		if (name == null || name.equals("data")) {
			this.connOrg = null;
			this.bugResources.con = this.instance.getPalioOrgConnector();
			this.bugResources.reload();
		} else {
			this.connOrg = this.instance.getOrgConnector(name);
			if (this.connOrg == null) {
				throw new PalioException("No connector \""+name+"\"");
			} else {
				this.bugResources.con = this.connOrg;
				this.bugResources.reload();
			}
		}
	}

	/**
	 * Wrappers that bind a resource type for BugResources; add, update and delete change the
	 * database and the cache in the same call.
	 */
	public Long addModule(String name, String code, String description) throws PalioException {
        return this.bugResources.addResource("MODULE", name, code, description);
    }

    public Long addCategory(String name, String code, String description) throws PalioException {
        return this.bugResources.addResource("CATEGORY", name, code, description);
    }

    public Long addState(String name, String code, String description) throws PalioException {
        return this.bugResources.addResource("STATE", name, code, description);
    }

	public Long addPriority(String name, String code, String description) throws PalioException {
        return this.bugResources.addResource("PRIORITY", name, code, description);
    }

	public Long addInfoType(String name, String code, String description) throws PalioException {
        return this.bugResources.addResource("INFOTYPE", name, code, description);
    }


    public Long updateModule(Long ID, String name, String code, String description) throws PalioException {
       return this.bugResources.updateResource(ID, "MODULE", name, code, description);
    }

    public Long updateCategory(Long ID, String name, String code, String description) throws PalioException {
        return this.bugResources.updateResource(ID, "CATEGORY", name, code,description);
    }

    public Long updateState(Long ID, String name, String code, String description) throws PalioException {
        return this.bugResources.updateResource(ID, "STATE", name, code,description);
    }

	public Long updatePriority(Long ID, String name, String code, String description) throws PalioException {
        return this.bugResources.updateResource(ID, "PRIORITY", name, code,description);
    }

	public Long updateInfoType(Long ID, String name, String code, String description) throws PalioException {
        return this.bugResources.updateResource(ID, "INFOTYPE", name, code,description);
    }

	public Long delModule(Long ID) throws PalioException {
        return this.bugResources.delResource(ID, "MODULE");
    }

    public Long delCategory(Long ID) throws PalioException {
        return this.bugResources.delResource(ID, "CATEGORY");
    }

    public Long delState(Long ID) throws PalioException {
        return this.bugResources.delResource(ID, "STATE");
    }

    public Long delPriority(Long ID) throws PalioException {
        return this.bugResources.delResource(ID, "PRIORITY");
    }

    public Long delInfoType(Long ID) throws PalioException {
        return this.bugResources.delResource(ID, "INFOTYPE");
    }



	/**
	 * Id lookups return null for a null or unknown id; the name and code lookups below behave the
	 * same way for their keys.
	 */
	public Object[] getModuleById(Long ID) throws PalioException {
        return this.bugResources.getResourceById("MODULE", ID);
    }

    public Object[] getCategoryById(Long ID) throws PalioException {
        return this.bugResources.getResourceById("CATEGORY", ID);
    }

    public Object[] getStateById(Long ID) throws PalioException {
        return this.bugResources.getResourceById("STATE", ID);
    }

	public Object[] getPriorityById(Long ID) throws PalioException {
        return this.bugResources.getResourceById("PRIORITY", ID);
    }

	public Object[] getInfoTypeById(Long ID) throws PalioException {
        return this.bugResources.getResourceById("INFOTYPE", ID);
    }


	public Object[] getModuleByName(String name) throws PalioException {
        return this.bugResources.getResourceByName("MODULE", name);
    }

    public Object[] getCategoryByName(String name) throws PalioException {
        return this.bugResources.getResourceByName("CATEGORY", name);
    }

    public Object[] getStateByName(String name) throws PalioException {
        return this.bugResources.getResourceByName("STATE", name);
    }

	public Object[] getPriorityByName(String name) throws PalioException {
        return this.bugResources.getResourceByName("PRIORITY", name);
    }

	public Object[] getInfoTypeByName(String name) throws PalioException {
        return this.bugResources.getResourceByName("INFOTYPE", name);
    }


	public Object[] getModuleByCode(String code) throws PalioException {
        return this.bugResources.getResourceByCode("MODULE", code);
    }

	public Object[] getCategoryByCode(String code) throws PalioException {
        return this.bugResources.getResourceByCode("CATEGORY", code);
    }

	public Object[] getStateByCode(String code) throws PalioException {
        return this.bugResources.getResourceByCode("STATE", code);
    }

    public Object[] getPriorityByCode(String code) throws PalioException {
        return this.bugResources.getResourceByCode("PRIORITY", code);
    }

	public Object[] getInfoTypeByCode(String code) throws PalioException {
        return this.bugResources.getResourceByCode("INFOTYPE", code);
    }


	/**
	 * Lists come from the code index, so only entries with a code appear, sorted by code.
	 */
	public Collection getModules() throws PalioException {
        return this.bugResources.getResourceByType("MODULE");
    }

	public Collection getCategories() throws PalioException {
        return this.bugResources.getResourceByType("CATEGORY");
    }

	public Collection getStates() throws PalioException {
        return this.bugResources.getResourceByType("STATE");
    }

	public Collection getPriorities() throws PalioException {
        return this.bugResources.getResourceByType("PRIORITY");
    }

	public Collection getInfoTypes() throws PalioException {
        return this.bugResources.getResourceByType("INFOTYPE");
    }

	/**
	 * Accessors over a resource row. getId maps a missing row to null, which turns unknown codes
	 * into null ids, while the others throw No resource.
	 */
	public static Long getId(Object[] resource) throws PalioException{
		if (resource == null) {
			return null;
		}
		return (Long) resource[0];
	}

	public static String getName(Object[] resource) throws PalioException {
		if (resource == null) {
			throw new PalioException("No resource");
		}
		return (String) resource[1];
	}

	/**
	 * getCode turns ids back into codes in the search and in getBug, and its throw is what those
	 * callers catch or let through.
	 */
	public static String getCode(Object[] resource) throws PalioException {
		if (resource == null) {
			throw new PalioException("No resource");
		}
		return (String) resource[2];
	}

	public static String getDescription(Object[] resource) throws PalioException {
		if (resource == null) {
			throw new PalioException("No resource");
		}
		return (String) resource[3];
	}

	public static String getType(Object[] resource) throws PalioException {
		if (resource == null) {
			throw new PalioException("No resource");
		}
		return (String) resource[4];
	}
}
