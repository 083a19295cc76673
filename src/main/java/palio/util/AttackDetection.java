package palio.util;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import palio.Current;
import palio.Instance;
import palio.Logger;
import palio.pelements.PSession;

/**
 * Looks for signs of SQL injection and cross-site scripting in request parameters and SQL
 * parameters and logs what it finds to the "attackDetection" log of the instance (the global one
 * without an instance). It only reports: the value is used as it is.
 */
public class AttackDetection {

	/** Name of the log the findings go to. */
	public static final String LOG_NAME = "attackDetection";

	/** Longest part of a value written to the log. */
	private static final int MAX_LOGGED_VALUE = 500;

	private static final Pattern SQL_INJECTION = Pattern.compile(
		"'\\s*(or|and)\\s+('|\\d|\\w+\\s*(=|<|>|like\\b))"
		+ "|\\bunion\\s+(all\\s+)?select\\b"
		+ "|;\\s*(drop|delete|insert|update|alter|create|truncate|exec|execute|shutdown)\\s"
		+ "|'\\s*(--|#|/\\*|;)"
		+ "|\\b(sleep|pg_sleep|benchmark)\\s*\\("
		+ "|\\bwaitfor\\s+delay\\b"
		+ "|\\bxp_cmdshell\\b",
		Pattern.CASE_INSENSITIVE);

	private static final Pattern XSS_INJECTION = Pattern.compile(
		"<\\s*/?\\s*(script|iframe|frame|object|embed|applet|meta|base)\\b"
		+ "|(javascript|vbscript)\\s*:"
		+ "|<[^>]*\\son[a-z]+\\s*="
		+ "|document\\s*\\.\\s*cookie",
		Pattern.CASE_INSENSITIVE);

	private AttackDetection() {
	}

	/**
	 * Checks a value for SQL injection.
	 *
	 * @param value the value to check
	 * @param where the request URI, or the SQL query the value is bound to
	 * @param pageCode code of the page being run, or null
	 * @param instance the instance, or null
	 * @param request the request, or null
	 * @param session the session, or null
	 */
	public static void detectSqlInjection(String value, String where, String pageCode, Instance instance,
			HttpServletRequest request, PSession session) {
		if (value != null && SQL_INJECTION.matcher(value).find()) {
			report("Possible SQL injection", value, where, null, pageCode, instance, request, session);
		}
	}

	/**
	 * Checks a value bound to an SQL query for SQL injection, in the request of the current.
	 */
	public static void detectSqlInjection(String value, String query, Current current) {
		if (current == null) {
			detectSqlInjection(value, query, null, null, null, null);
		} else {
			detectSqlInjection(value, query, current.getPageCode(), current.getInstance(), current.getRequest(), current.getSession());
		}
	}

	/**
	 * Checks a request parameter for cross-site scripting.
	 *
	 * @param value the parameter's value
	 * @param parameterName the parameter's name
	 * @param pageCode code of the page being run, or null
	 * @param instance the instance, or null
	 * @param request the request, or null
	 * @param session the session, or null
	 */
	public static void detectXssInjection(String value, String parameterName, String pageCode, Instance instance,
			HttpServletRequest request, PSession session) {
		if (value != null && XSS_INJECTION.matcher(value).find()) {
			report("Possible XSS injection", value, null, parameterName, pageCode, instance, request, session);
		}
	}

	private static void report(String what, String value, String where, String parameterName, String pageCode,
			Instance instance, HttpServletRequest request, PSession session) {
		StringBuilder buf = new StringBuilder(256);
		buf.append(what);
		if (request != null) {
			buf.append(" | IP: ").append(request.getRemoteAddr());
		}
		if (session != null) {
			buf.append(" | session: ").append(session.getID());
			if (session.getUserID() != null) {
				buf.append(", user: ").append(session.getUserID());
			}
		}
		if (pageCode != null) {
			buf.append(" | page: ").append(pageCode);
		}
		if (parameterName != null) {
			buf.append(" | parameter: ").append(oneLine(parameterName));
		}
		if (where != null) {
			buf.append(" | in: ").append(oneLine(where));
		}
		buf.append(" | value: ").append(oneLine(value));
		Logger.getLogger(instance, LOG_NAME).warn(buf.toString());
	}

	/** Shortens a text and puts it on one line, so a value cannot forge log lines. */
	private static String oneLine(String text) {
		if (text.length() > MAX_LOGGED_VALUE) {
			text = text.substring(0, MAX_LOGGED_VALUE) + "...";
		}
		return text.replace('\r', ' ').replace('\n', ' ');
	}
}
