package palio.modules;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.modules.core.Module;
import palio.pelements.PPage;
import palio.pelements.PSession;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamLanguage;
import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Functions related to current page / redirecting client
 */

public final class Page extends Module implements Constants {

	static {
		// Registers this module under the name "page" when the class is loaded.
		ModuleManager.registerModule("page", Page.class, 2);
	}

	public String getVersion() {
		return VERSION;
	}

	private static final String VERSION = "1.0.0";

	/**
	 * Compiled once and used to escape bare ampersands in additionalParams.
	 */
	private static final Pattern AMPERSAND_REGEX = Pattern.compile("&");

	/**
	 * Create Page module
	 * 
	 * @param instance
	 *            instance
	 * @param parameters
	 *            module parameters
	 */
	public Page(Instance instance, Properties parameters) {
		super(instance, parameters);
	}
	
	/**
	 * Append to string buffer URL to host with given path
	 * 
	 * @param sb
	 *            StringBuilder
	 * @param current
	 *            Current
	 * @param secure
	 *            secure
	 * @param host
	 *            host
	 * @param protocol
	 *            protocol
	 */
	static void _hostURL(StringBuilder sb, Current current,
			boolean secure, String host, String protocol) {
		_hostURL(sb, current.getQueryProtocol(), current.getQueryHost(), secure,
				host, protocol, current.getInstance().includeUrlContext());
	}

	/**
	 * Append to string buffer URL to host with given path
	 * 
	 * @param buf
	 *            StringBuilder
	 * @param queryProtocol
	 *            queryProtocol
	 * @param queryHost
	 *            queryHost
	 * @param secure
	 *            secure
	 * @param host
	 *            host
	 * @param protocol
	 *            protocol
	 * @param includeUrlContext
	 *            appends context path URL always
	 */
	public static void _hostURL(StringBuilder buf, String queryProtocol, String queryHost,
			boolean secure, String host, String protocol,
			boolean includeUrlContext) {
		boolean simpleUrl = true;
		if (secure && "http".equals(queryProtocol))
			simpleUrl = false;
		else if (simpleUrl && protocol != null
				&& !protocol.equals(queryProtocol))
			simpleUrl = false;
		else if (simpleUrl && host != null
				&& !host.equals(queryHost))
			simpleUrl = false;
		if (!simpleUrl) {
			if (protocol != null)
				buf.append(protocol);
			else
				buf.append(secure ? "https" : queryProtocol);
			buf.append("://");
			if (host != null)
				buf.append(host);
			else
				buf.append(queryHost);
		}
		// An absolute URL always carries the context path. A relative one carries it only when the
		// instance asks for it; otherwise nothing is appended here, and the caller's text (such as
		// "html.run?") starts the result.
		if (includeUrlContext || !simpleUrl)
			buf.append(PalioServer.getContextPath());
	}

	/**
	 * Get URL to JavaScript local file
	 * 
	 * @param fileName
	 *            file name (will be added to meta application .../public/js/
	 *            directory)
	 * @return URL or null if impossible (not running for HTTP service like
	 *         html.* or jPalio server without local JS files/mapping)
	 */
	static String _jsURL(Object fileName) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(640);

		// Only the html, scheduler and designer/omea clients get a URL; every other client type
		// gets null. Each URL builder here applies the same rule.
		if (!"html".equals(current.getClientType())
				&& !"scheduler".equals(current.getClientType()) 
				&& !"designer/omea".equals(current.getClientType())) {
			return null;
		}

		_hostURL(buf, current, instance.mediaSecure(),
				instance.mediaHost(), null);
		// JavaScript goes through the media host and its secure setting. Unlike page and media
		// URLs, it gets no checksum and does not pass through encodeURL.
		buf.append("html.script?_Instance=").append(instance.getName());
		buf.append("&amp;_fileName=").append(fileName);

		return buf.toString();
	}
	
	/**
	 * Get URL to img.imgbuff URL
	 * @return URL or null if impossible (not running for HTTP service 
	 * like html.* or jPalio server without local JS files/mapping)
	 * @deprecated use method with only one param
	 */
	@Deprecated
	public static String bufURL(String rowID, Boolean forceAbsoluteURL) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(640);

		if (!"html".equals(current.getClientType())
				&& !"scheduler".equals(current.getClientType())
				&& !"designer/omea".equals(current.getClientType())) {
			return null;
		}

		String host = instance.runHost();
		// forceAbsoluteURL replaces the run host with the request's own host. It is unboxed, so it
		// must be non-null. Unlike the one-argument form, the result does not pass through
		// encodeURL.
		if (forceAbsoluteURL)
			host = current.getQueryHost();
		
		_hostURL(buf, current, instance.runSecure(),
				host, null);
		buf.append("html.imgbuff?");
		buf.append("_Instance=").append(instance.getName());
		buf.append("&amp;_RowID=").append(rowID);

		return buf.toString();
	}

	/**
	 * Get URL to resource local file (with connector parameters)
	 * 
	 * @param fileName
	 *            file name (will be added to meta application .../public/res/
	 *            directory)
	 * @param mimeType
	 *            MIME type of file
	 * @return URL or null if impossible (not running for HTTP service like
	 *         html.* or jPalio server without local JS files/mapping)
	 */
	private static String _resourceURL(String fileName, String mimeType) {
		// The only builder that tolerates a missing current context or instance, returning null
		// for either.
		Current current = Instance.getCurrent();
		if (current == null)
			return null;
		Instance instance = current.getInstance();
		if (instance == null)
			return null;
		StringBuilder buf = new StringBuilder(640);

		if (!"html".equals(current.getClientType())
				&& !"scheduler".equals(current.getClientType())
				&& !"designer/omea".equals(current.getClientType())) {
			return null;
		}

		_hostURL(buf, current, instance.mediaSecure(), 
				instance.mediaHost(), null);
		buf.append("html.resource?_Instance=").append(instance.getName());
		buf.append("&amp;_fileName=").append(fileName);
		if (mimeType != null)
			buf.append("&amp;_mimeType=").append(mimeType);
		return buf.toString();
	}

	/**
	 * Get URL to page
	 * 
	 * @param ID
	 *            ID of page as Long or String
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param action
	 *            action
	 * @param session
	 *            session
	 * @param loginPageID
	 *            loginPageID
	 * @param additionalParams
	 *            additionalParams
	 * @param protocol
	 *            protocol
	 * @return URL
	 */
	static String _pageURL(Object ID, Object rowID, String action,
			PSession session, Object loginPageID, String additionalParams, String protocol) {
		return _pageURL(ID, rowID, action, false, session, loginPageID, additionalParams, protocol);
	}

	/**
	 * Get URL to page
	 * 
	 * @param ID
	 *            ID of page as Long or String
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param action
	 *            action
	 * @param uniqueID
	 *            true - force unique ID
	 * @param session
	 *            session
	 * @param loginPageID
	 *            loginPageID
	 * @param additionalParams
	 *            additionalParams
	 * @param protocol
	 *            protocol
	 * @return URL URL
	 */
	static String _pageURL(Object ID, Object rowID, String action,
			Boolean uniqueID, PSession session, Object loginPageID, String additionalParams, String protocol) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(640);

		if (!"html".equals(current.getClientType())
				&& !"scheduler".equals(current.getClientType())
				&& !"designer/omea".equals(current.getClientType())) {
			return null;
		}

		_hostURL(buf, current, instance.runSecure(), 
				instance.runHost(), protocol);
		buf.append("html.run?");
		// offset marks where the query string begins, just after "html.run?". It is handed to the
		// checksum step at the end, so every parameter must be appended before that step.
		int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		buf.append("&amp;_PageID=").append(ID);
		if (action != null)
			buf.append("&amp;_Action=").append(action);
		// ID must be a Long or a decimal String. Any other type, Integer included, fails the cast,
		// and a non-numeric string throws NumberFormatException. The raw form of ID has already
		// been written as _PageID above.
		Long pageID = (ID instanceof Long) ? (Long) ID : new Long((String) ID);
		PPage page = null;
		// An unknown page gives null, not a partial URL.
		try {
			page = instance.getPage(pageID);
		} catch (PalioException ignored) {
			return null;
		}
		// The unique ID is added when the caller forces it or when the page requires it. A null or
		// false uniqueID leaves the choice to the page.
		if (uniqueID != null && uniqueID) {
			buf.append("&amp;_UniqueID=").append(instance.getUniqueID());
		} else if (page.reqUniqueID()) {
			buf.append("&amp;_UniqueID=").append(instance.getUniqueID());
		}
		// Session data goes into the URL only when the instance keeps sessions in URLs. A null
		// session drops the ID and key, but the maps are still written. A combined _ac map
		// replaces the five separate ones.
		if (instance.isSessionUrl()) {
			if (session != null) {
				buf.append("&amp;_SessionID=").append(session.getID());
				buf.append("&amp;_SessionKey=").append(session.getKey());
			}
			String ac = current.getAllMap();
			if (ac != null) {
				buf.append("&amp;_ac=").append(ac);
			} else {
				String dc = current.getDataMap();
				String uc = current.getUserMap();
				String roc = current.getRoleMap();
				String rec = current.getRegionMap();
				String sc = current.getSessionMap();
				if (dc != null) {
					buf.append("&amp;_dc=").append(dc);
				}
				if (uc != null) {
					buf.append("&amp;_uc=").append(uc);
				}
				if (roc != null) {
					buf.append("&amp;_roc=").append(roc);
				}
				if (rec != null) {
					buf.append("&amp;_rec=").append(rec);
				}
				if (sc != null) {
					buf.append("&amp;_sc=").append(sc);
				}
			}
		}
		if (loginPageID != null) {
			buf.append("&amp;_LoginID=").append(loginPageID);
		}
		if (rowID != null) {
			buf.append("&amp;_RowID=").append(rowID);
		}

		// A sticky parameter carries its current value, or failing that its configured default,
		// URL-encoded. A parameter with neither is left out. The defaults map is read whenever a
		// value is missing, so it must exist whenever the sticky list does.
		LinkedList<String> stickyParams = instance.getStickyParams();
		HashMap<String, String> stickyParamDefaultValues = instance.getStickyParamDefaultValues();
		if (stickyParams != null) {
			for (String stickyParam : stickyParams) {
				Object param = current.getUniversalParam(stickyParam);
				if (param != null) {
					buf.append("&amp;").append(stickyParam).append('=');
					Utils.encodeURL(Palio.toString(param), buf, 0);
				} else {
					String defaultValue = stickyParamDefaultValues.get(stickyParam);
					if (defaultValue != null) {
						buf.append("&amp;").append(stickyParam).append('=');
						Utils.encodeURL(Palio.toString(defaultValue), buf, 0);
					}
				}
			}
		}
		// additionalParams is appended straight after the last parameter with no separator, so it
		// must start with an ampersand. If it already contains "&amp;" it is taken as escaped and
		// left as it is. Otherwise every bare "&" becomes "&amp;", so "&a=1&b=2" becomes
		// "&amp;a=1&amp;b=2". A mix such as "&amp;a=1&b=2" keeps its bare "&".
		if (additionalParams != null) {
			Utils.encodeURL(additionalParams.contains("&amp;") ? additionalParams
					: AMPERSAND_REGEX.matcher(additionalParams).replaceAll("&amp;"),
					buf, 0);
		}
		// Pages flagged noChecksum get no checksum. Media URLs, by contrast, always get one.
		String out = page.noChecksum() ? buf.toString() : Utils.HTTPaddCheckSum(
				instance.getSID(), buf, offset);
		HttpServletResponse response = current.getResponse();
		// Passing the URL through the servlet response lets the container add its session
		// identifier when needed. Without a response, the URL is returned as built.
		return response != null ? response.encodeURL(out) : out;
	}

	/**
	 * Get URL to media
	 * 
	 * @param connector
	 *            connector
	 * @param option
	 *            option
	 * @param tableName
	 *            tableName
	 * @param colID
	 *            colID
	 * @param colFileName
	 *            colFileName
	 * @param colMimeType
	 *            colMimeType
	 * @param colLastUpdated
	 *            colLastUpdated
	 * @param colSize
	 *            colSize
	 * @param colContent
	 *            colContent
	 * @param ID
	 *            ID
	 * @param asAttachment
	 *            asAttachment
	 * @param lastUpdated
	 *            lastUpdated date
	 * @param additionalParams
	 *            additionalParams
	 * @return URL (as String)
	 */
	private static String _mediaURL(Current current, Instance instance,
			String connector, String option, String tableName, String colID,
			String colFileName, String colMimeType, String colLastUpdated,
			String colSize, String colContent, Object ID, Boolean asAttachment,
			Date lastUpdated, StringBuilder additionalParams) {
		// Builds an html.media URL. Unlike page URLs, it is always checksummed, from the offset
		// just after "html.media?".
		StringBuilder buf = new StringBuilder(1024);

		if (!"html".equals(current.getClientType())
				&& !"scheduler".equals(current.getClientType())
				&& !"designer/omea".equals(current.getClientType()))
			return null;

		_hostURL(buf, current, instance.mediaSecure(), instance.mediaHost(), null);
		buf.append("html.media?");
		int offset = buf.length();
		buf.append("_Instance=").append(instance.getName());
		buf.append("&amp;_Option=").append(option);
		if (connector != null)
			buf.append("&amp;_Connector=").append(connector);
		// In table mode, _colID and _colContent are written even when null, which appends the text
		// "null".
		if (tableName != null) {
			buf.append("&amp;_tableName=").append(tableName);
			buf.append("&amp;_colID=").append(colID);
			buf.append("&amp;_colContent=").append(colContent);
		}
		// Only the file name column value is URL-encoded; the other column names are appended as
		// given.
		if (colFileName != null) {
			buf.append("&amp;_colFileName=");
			Utils.encodeURL(colFileName, buf, 0);
		}
		if (colMimeType != null)
			buf.append("&amp;_colMimeType=").append(colMimeType);
		if (colLastUpdated != null)
			buf.append("&amp;_colLastUpdated=").append(colLastUpdated);
		if (colSize != null)
			buf.append("&amp;_colSize=").append(colSize);
		buf.append("&amp;_ID=").append(ID);
		if (asAttachment != null)
			buf.append("&amp;_AsAttachment=").append(asAttachment);
		if (lastUpdated != null)
			buf.append("&amp;_lu=").append(lastUpdated.getTime());
		// The extra parameters are appended raw after _ID and the optional flags, so they must
		// begin with "&amp;". They still come before the checksum.
		if (additionalParams != null)
			buf.append(additionalParams);
		String out = Utils.HTTPaddCheckSum(instance.getSID(), buf, offset);
		HttpServletResponse response = current.getResponse();
		return response != null ? response.encodeURL(out) : out;
	}

	/**
	 * Get URL to media (from Palio's table)
	 * 
	 * @param ID
	 *            ID of media as Long or String
	 * @return URL
	 */
	static String _mediaURL(String connector, String option, Object ID)
			throws PalioException {
		return _mediaURL(connector, option, ID, null);
	}

	/**
	 * Get URL to media (from Palio's table)
	 * 
	 * @param ID
	 *            ID of media as Long or String
	 * @param asAttachment
	 *            asAttachment
	 * @return URL
	 */
	static String _mediaURL(String connector, String option, Object ID,
			Boolean asAttachment) throws PalioException 
	{
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		Date lastUpdated = null;
		// A non-number ID is parsed as a number first; if that fails, it is resolved as a media
		// code. ID must be non-null. The last-updated lookup for the "Palio" option runs only in
		// this branch, so an ID passed as a Number never gets the _lu parameter.
		if (!(ID instanceof Number)) {
			try {
				ID = Long.parseLong(ID.toString());
			} catch (NumberFormatException e) {
				ID = instance.getElementByCodeCache().getMedia(ID.toString());
			}
			if ("Palio".equals(option)) {
				lastUpdated = instance.getMedia((Long) ID).getLastUpdated();
			}
		}
		return _mediaURL(current, instance, connector, option, null, null,
				null, null, null, null, null, ID, asAttachment, lastUpdated,
				null);
	}

	/**
	 * Get URL to img.imgbuff URL
	 * 
	 * @return URL or null if impossible (not running for HTTP service like
	 *         html.* or jPalio server without local JS files/mapping)
	 */
	public static String bufURL(Object rowID) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(640);
		if (!"html".equals(current.getClientType())
				&& !"scheduler".equals(current.getClientType())
				&& !"designer/omea".equals(current.getClientType()))
			return null;

		_hostURL(buf, current, instance.runSecure(), instance.runHost(), null);
		buf.append("html.imgbuff?");
		buf.append("_Instance=").append(instance.getName());
		buf.append("&amp;_RowID=").append(rowID);
		
		String out = buf.toString();
		HttpServletResponse response = current.getResponse();
		return response != null ? response.encodeURL(out) : out;
	}

	/**
	 * Get URL to media (from connector table)
	 * 
	 * @param connector
	 *            connector
	 * @param tableName
	 *            tableName
	 * @param colID
	 *            colID
	 * @param colFileName
	 *            colFileName
	 * @param colMimeType
	 *            colMimeType
	 * @param colLastUpdated
	 *            colLastUpdated
	 * @param colSize
	 *            colSize
	 * @param colContent
	 *            colContent
	 * @param ID
	 *            ID
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String tableName, String colID, String colFileName,
			String colMimeType, String colLastUpdated, String colSize,
			String colContent, Object ID) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		return _mediaURL(current, instance, connector, "Other", tableName,
				colID, colFileName, colMimeType, colLastUpdated, colSize,
				colContent, ID, null, null, null);
	}

	/**
	 * Get URL to media (from connector table)
	 * 
	 * @param connector
	 *            connector
	 * @param tableName
	 *            tableName
	 * @param colID
	 *            colID
	 * @param colFileName
	 *            colFileName
	 * @param colMimeType
	 *            colMimeType
	 * @param colLastUpdated
	 *            colLastUpdated
	 * @param colSize
	 *            colSize
	 * @param colContent
	 *            colContent
	 * @param ID
	 *            ID
	 * @param asAttachment
	 *            asAttachment
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String tableName, String colID, String colFileName,
			String colMimeType, String colLastUpdated, String colSize,
			String colContent, Object ID, Boolean asAttachment) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		return _mediaURL(current, instance, connector, "Other", tableName,
				colID, colFileName, colMimeType, colLastUpdated, colSize,
				colContent, ID, asAttachment, null, null);
	}

	/**
	 * Get URL to media (from connector table)
	 * 
	 * @param connector
	 *            connector
	 * @param tableName
	 *            tableName
	 * @param colID
	 *            colID
	 * @param colFileName
	 *            colFileName
	 * @param colMimeType
	 *            colMimeType
	 * @param colLastUpdated
	 *            colLastUpdated
	 * @param colSize
	 *            colSize
	 * @param colContent
	 *            colContent
	 * @param ID
	 *            ID
	 * @param width
	 *            width of thumbnail media
	 * @param height
	 *            height of thumbnail media
	 * @param quality
	 *            quality of thumbnail media
	 * @param interpolationType
	 *            interpolation type of thumbnail
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String tableName, String colID, String colFileName,
			String colMimeType, String colLastUpdated, String colSize,
			String colContent, Object ID, Long width, Long height,
			Long quality, Long interpolationType) {
		Current current = Instance.getCurrent();
		Instance instance = current.getInstance();
		StringBuilder buf = new StringBuilder(256);
		// Width and height are required. Quality defaults to 100 and interpolation type to 2 when
		// null. The option "Thumbnail" selects this mode.
		if (width == null)
			throw new IllegalArgumentException("width");
		buf.append("&amp;_width=").append(width);
		if (height == null)
			throw new IllegalArgumentException("height");
		buf.append("&amp;_height=").append(height);
		buf.append("&amp;_quality=").append(
				quality == null ? 100 : quality.intValue());
		buf.append("&amp;_interpolationType=").append(
				interpolationType == null ? 2
						: interpolationType.intValue());
		return _mediaURL(current, instance, connector, "Thumbnail", tableName,
				colID, colFileName, colMimeType, colLastUpdated, colSize,
				colContent, ID, null, null, buf);
	}
	
	/**
	 * Get URL to media (from connector table)
	 * 
	 * @param connector
	 *            connector
	 * @param tableName
	 *            tableName
	 * @param ID
	 *            ID
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String tableName, Object ID) {
		// Default column names for a connector table, in upper case.
		return mediaURL(connector, tableName, "ID", "FILE_NAME", null,
				"LAST_UPDATED", "DOC_SIZE", "CONTENT", ID);
	}

	/**
	 * Get URL to media (from connector table, with asAttachment parameter)
	 * 
	 * @param connector
	 *            connector
	 * @param tableName
	 *            tableName
	 * @param ID
	 *            ID
	 * @param asAttachment
	 *            asAttachment
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String tableName, Object ID, Boolean asAttachment) {
		return mediaURL(connector, tableName, "ID", "FILE_NAME", null,
				"LAST_UPDATED", "DOC_SIZE", "CONTENT", ID, asAttachment);
	}

	/**
	 * Get URL to media (from connector table, with thumbnail parameters)
	 * 
	 * @param connector
	 *            connector
	 * @param tableName
	 *            tableName
	 * @param ID
	 *            ID
	 * @param width
	 *            width of thumbnail media
	 * @param height
	 *            height of thumbnail media
	 * @param quality
	 *            quality of thumbnail media
	 * @param interpolationType
	 *            interpolation type of thumbnail
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.CONNECTOR_NAME) String connector,
			String tableName, Object ID, Long width, Long height,
			Long quality, Long interpolationType) {
		return mediaURL(connector, tableName, "ID", "FILE_NAME", null,
				"LAST_UPDATED", "DOC_SIZE", "CONTENT", ID, width, height,
				quality, interpolationType);
	}
	
	/**
	 * Get URL to media (from Palio's table, with thumbnail parameters)
	 * 
	 * @param ID
	 *            ID
	 * @param width
	 *            width of thumbnail media
	 * @param height
	 *            height of thumbnail media
	 * @param quality
	 *            quality of thumbnail media
	 * @param interpolationType
	 *            interpolation type of thumbnail
	 * @return URL (as String)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.MEDIA_ID) Object ID,
			Long width, Long height, Long quality, Long interpolationType) {
		// Palio's own media table, with lower-case columns and no connector.
		return mediaURL(null, "p_media", "id", "file_name", null,
				"last_updated", "doc_size", "content", ID, width, height,
				quality, interpolationType);
	}

	/**
	 * Get URL to media (from Palio's table)
	 * 
	 * @param ID
	 *            ID of media as Long or String
	 * @return URL (as String or null if fails)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.MEDIA_ID) Object ID)
			throws PalioException {
		return _mediaURL(null, "Palio", ID, null);
	}

	/**
	 * Get URL to media (from Palio's table, with check if asAttachment)
	 * 
	 * @param ID
	 *            ID of media as Long or String
	 * @param asAttachment
	 *            set content type to "attachment" not "inline" so user can
	 *            choose what to do with file
	 * @return URL (as String or null if fails)
	 */
	public static String mediaURL(
			@PalioParam(meaning = PalioParamMeaning.MEDIA_ID) Object ID,
			Boolean asAttachment) throws PalioException {
		return _mediaURL(null, "Palio", ID, asAttachment);
	}

	/**
	 * Get URL to JavaScript file
	 * 
	 * @param fileName
	 *            file name (will be added to meta application .../public/js/
	 *            directory)
	 * @return URL (or null if there is no JavaScript mapping or URL context
	 *         attached)
	 */
	public static String jsURL(Object fileName) {
		return _jsURL(fileName);
	}

	/**
	 * Get URL to resource local file (without connector parameters)
	 * 
	 * @param fileName
	 *            file name (will be added to meta application .../public/res/
	 *            directory)
	 * @return URL or null if impossible (not running for HTTP service like
	 *         html.* or jPalio server without local JS files/mapping)
	 */
	public static String resourceURL(String fileName) {
		return _resourceURL(fileName, null);
	}
	
	/**
	 * Get URL to resource local file (with connector parameters)
	 * 
	 * @param fileName
	 *            file name (will be added to meta application .../public/res/
	 *            directory)
	 * @param mimeType
	 *            MIME type of file
	 * @return URL or null if impossible (not running for HTTP service like
	 *         html.* or jPalio server without local JS files/mapping)
	 */
	public static String resourceURL(String fileName,
			@PalioParam(meaning = PalioParamMeaning.MIME_TYPE) String mimeType) {
		return _resourceURL(fileName, mimeType);
	}

	/**
	 * Get URL to Palio/OMEA Base website
	 * 
	 * @return URL
	 */
	@PalioMethod(predictable = true)
	public static String jPalioWebsite() {
		return "http://www.product.example";
	}

	/**
	 * Get URL to Palio/OMEA Base logo
	 * 
	 * @return URL (also through secured connection)
	 */
	@PalioMethod(predictable = true)
	public static String jPalioLogo() {
		return _resourceURL("smedia/jPALIO_logo.png", "image/png");
	}

	/**
	 * Get URL to Palio/OMEA Base logo 2
	 * 
	 * @return URL (also through secured connection)
	 */
	@PalioMethod(predictable = true)
	public static String jPalioLogo(Long version) {
		// A null version means 1, and any value other than 1 to 3 gives null. Version 1 names the
		// same file as the no-argument form but declares it as "image/gif".
		int v = version != null ? version.intValue() : 1;
		switch (v) {
		case 1:
			return _resourceURL("smedia/jPALIO_logo.png", "image/gif");
		case 2:
			return _resourceURL("smedia/jPALIO_logo_1.png", "image/gif");
		case 3:
			return _resourceURL("smedia/jPALIO_logo_2.png", "image/gif");
		default:
			return null;
		}
	}
	
	/**
	 * Get current instance page ID
	 * 
	 * @param code
	 *            code
	 * @return page ID or null if not found
	 */
	@PalioMethod(meaning = PalioParamMeaning.PAGE_ID)
	@Deprecated
	public static Long pageID(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code)
			throws PalioException {
		Current current = Instance.getCurrent();
		return current.getInstance().getElementByCodeCache().getPage(code);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param protocol
	 *            protocol to use
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param additionalParams
	 *            additionalParams
	 * @param includeSessionInfo
	 *            includeSessionInfo
	 */
	public static String pageURL(String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, Boolean uniqueID, String additionalParams,
			Boolean includeSessionInfo) {
		// includeSessionInfo is unboxed, so it must be non-null. False leaves out both the session
		// data and _LoginID.
		return _pageURL(ID, rowID, null, uniqueID,
				includeSessionInfo ? Instance.getCurrent().getSession() : null,
				includeSessionInfo ? Palio.getParam("_LoginID") : null,
				additionalParams, protocol);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param protocol
	 *            protocol to use
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 * @param includeSessionInfo
	 *            includeSessionInfo
	 */
	public static String pageURL(String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, String additionalParams, Boolean includeSessionInfo) {
		return _pageURL(ID, rowID, null, null,
				includeSessionInfo ? Instance.getCurrent().getSession() : null,
				includeSessionInfo ? Palio.getParam("_LoginID") : null,
				additionalParams, protocol);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String pageURL(String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, Boolean uniqueID, String additionalParams) {
		return _pageURL(ID, rowID, null, uniqueID, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), additionalParams,
				protocol);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String pageURL(String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, String additionalParams) {
		return _pageURL(ID, rowID, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), additionalParams,
				protocol);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String pageURL(String protocol, Object ID,
			String additionalParams) {
		return _pageURL(ID, null, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), additionalParams,
				protocol);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 */
	public static String pageURL(String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID) {
		return _pageURL(ID, rowID, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), null, protocol);
	}

	/**
	 * Return URL to page, with always real host
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 */
	public static String pageURL(String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID) {
		return _pageURL(ID, null, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), null, protocol);
	}
	
	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param additionalParams
	 *            additionalParams
	 * @param includeSessionInfo
	 *            includeSessionInfo
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, Boolean uniqueID, String additionalParams,
			Boolean includeSessionInfo) {
		return _pageURL(ID, rowID, null, uniqueID,
				includeSessionInfo ? Instance.getCurrent().getSession() : null,
				includeSessionInfo ? Palio.getParam("_LoginID") : null,
				additionalParams, null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 * @param includeSessionInfo
	 *            includeSessionInfo
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, String additionalParams, Boolean includeSessionInfo) {
		return _pageURL(ID, rowID, null, null,
				includeSessionInfo ? Instance.getCurrent().getSession() : null,
				includeSessionInfo ? Palio.getParam("_LoginID") : null,
				additionalParams, null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, Boolean uniqueID, String additionalParams) {
		return _pageURL(ID, rowID, null, uniqueID, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), additionalParams,
				null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, String additionalParams) {
		return _pageURL(ID, rowID, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), additionalParams,
				null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			String additionalParams) {
		return _pageURL(ID, null, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), additionalParams,
				null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID, Boolean uniqueID) {
		return _pageURL(ID, rowID, null, uniqueID,
				Instance.getCurrent().getSession(), Palio.getParam("_LoginID"),
				null, null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID,
			Object rowID) {
		return _pageURL(ID, rowID, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), null, null);
	}

	/**
	 * Return URL to current page
	 */
	public static String pageURL() {
		// Targets the current page, with session data and _LoginID included.
		return _pageURL(Instance.getCurrent().getPageID(), null, null, null,
				Instance.getCurrent().getSession(), Palio.getParam("_LoginID"),
				null, null);
	}

	/**
	 * Return URL to page
	 * 
	 * @param ID
	 *            ID of page as Long, String or HTTPURLCode
	 */
	public static String pageURL(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Object ID) {
		return _pageURL(ID, null, null, null, Instance.getCurrent()
				.getSession(), Palio.getParam("_LoginID"), null, null);
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 * @param title
	 *            title of target page
	 * @param code
	 *            code of HTML redirection
	 */
	private static void redirectObject(PrintWriter out, String URL,
			String title,
			@PalioParam(language = PalioParamLanguage.HTML) PalioCode code)
			throws PalioException {
		out.print("<html><head>");
		if (title != null) {
			out.print("<title>");
			out.print(title);
			out.print("</title>");
		}
		// A refresh delay of 0 sends the browser on at once. The body is written only when code is
		// given.
		out.print("<meta http-equiv=\"refresh\" content=\"0; url=");
		out.print(URL);
		out.print("\"/></head>");
		if (code != null) {
			out.print("<body>");
			PalioCompiler.execute(code.code);
			out.print("</body>");
		}
		out.print("</html>");
	}

	/**
	 * Redirect to certain URL using response header (falls back to an HTML
	 * redirect when the instance requires it or the response is committed)
	 * 
	 * @param URL
	 *            target URL
	 */
	public static void redirectHeader(String URL) throws IOException,
			PalioException {
		Current curr = Instance.getCurrent();
		// sendRedirect is used unless the instance is set for HTML redirects. Once the response is
		// committed it throws IllegalStateException, and the HTML page below is written instead.
		if (!curr.getInstance().isRedirectHTML()) {
			try {
				curr.getResponse().sendRedirect(URL);
				return;
			} catch (IllegalStateException e) { // ignore
			}
		}
		PrintWriter out = curr.getResponse().getWriter();
		redirectObject(out, URL, null, null);
		// The writer is closed, so nothing more can be printed to the client.
		out.close();
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 * @param title
	 *            title of target page
	 * @param code
	 *            code of HTML redirection
	 */
	public static void redirectObject(String URL, String title, PalioCode code)
			throws PalioException {
		// With no writer in the current context the call does nothing.
		PrintWriter writer = Instance.getCurrent().getWriter();
		if (writer != null)
			redirectObject(writer, URL, title, code);
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 * @param title
	 *            title of target page
	 */
	public static void redirectObject(String URL, String title)
			throws PalioException {
		redirectObject(URL, title, null);
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 */
	public static void redirectObject(String URL) throws PalioException {
		redirectObject(URL, null, null);
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 * @param title
	 *            title of target page
	 * @param code
	 *            code of HTML redirection
	 * @deprecated use redirectObject().
	 */
	@Deprecated
	public static void redirect(String URL, String title, PalioCode code)
			throws PalioException {
		redirectObject(URL, title, code);
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 * @param title
	 *            title of target page
	 * @deprecated use redirectObject().
	 */
	@Deprecated
	public static void redirect(String URL, String title)
			throws PalioException {
		redirectObject(URL, title, null);
	}

	/**
	 * Redirect client - put on HTML stream (after that printing on stream will
	 * fail)
	 * 
	 * @param URL
	 *            target URL
	 * @deprecated use redirectObject().
	 */
	@Deprecated
	public static void redirect(String URL) throws PalioException {
		redirectObject(URL, null, null);
	}

	/**
	 * Flush output
	 */
	public static void flush() throws IOException {
		Current current = Instance.getCurrent();
		PrintWriter writer = current.getWriter();
		// The character writer takes precedence; the byte stream is flushed only when there is no
		// writer.
		if (writer != null) {
			writer.flush();
		} else {
			OutputStream ostream = current.getOutputStream();
			if (ostream != null)
				ostream.flush();
		}
	}

	/**
	 * Returns name of HTTP method with which this request was made. If client
	 * run from PALIO Client (not from HTML Client), return PALIO.
	 */
	public static String getRequestMethod() {
		// "PALIO" stands for any call made without a servlet request.
		HttpServletRequest request = Instance.getCurrent().getRequest();
		if (request != null)
			return request.getMethod();
		else
			return "PALIO";
	}

	/**
	 * Returns the value of the specified request header as a String. If the
	 * request did not include a header of the specified name, this method
	 * returns null. If there are multiple headers with the same name, this
	 * method returns the first head in the request. The header name is
	 * case-insensitive. You can use this method with any request header.
	 */
	public static String getHeader(String name) {
		HttpServletRequest request = Instance.getCurrent().getRequest();
		// Assumes a servlet request exists; unlike getRequestMethod, there is no check for its
		// absence.
		return request.getHeader(name);
	}

	/**
	 * Returns all the values of the specified request header as an
	 * Enumeration of String objects. Some headers, such as Accept-Language can be
	 * sent by clients as several headers each with a different value rather
	 * than sending the header as a comma separated list. If the request did not
	 * include any headers of the specified name, this method returns an empty
	 * Enumeration. The header name is case insensitive. You can use this method with
	 * any request header.
	 */
	public static Enumeration getHeaders(String name) {
		HttpServletRequest request = Instance.getCurrent().getRequest();
		return request.getHeaders(name);
	}

	/**
	 * Sets a response header with the given name and value. If the header had
	 * already been set, the new value overwrites the previous one. The
	 * <code>containsHeader</code> method can be used to test for the presence
	 * of a header before setting its value. This method does nothing if the
	 * response has been committed.
	 */
	public static void setHeader(String name, String value) {
		HttpServletResponse response = Instance.getCurrent().getResponse();
		response.setHeader(name, value);
	}

	/**
	 * Sets a response header with the given name and date-value. The date is
	 * specified in terms of milliseconds since the epoch. If the header had
	 * already been set, the new value overwrites the previous one. The
	 * <code>containsHeader</code> method can be used to test for the presence
	 * of a header before setting its value. This method does nothing if the
	 * response has been committed.
	 */
	public static void setDateHeader(String name, Date value) {
		HttpServletResponse response = Instance.getCurrent().getResponse();
		// value must be non-null.
		response.setDateHeader(name, value.getTime());
	}

	/**
	 * Sets a response header with the given name and integer value. If the
	 * header had already been set, the new value overwrites the previous one.
	 * The <code>containsHeader</code> method can be used to test for the
	 * presence of a header before setting its value. This method does nothing
	 * if the response has been committed.
	 */
	public static void setLongHeader(String name, Long value) {
		HttpServletResponse response = Instance.getCurrent().getResponse();
		// intValue narrows the Long, so values outside the int range wrap: 3000000000 becomes
		// -1294967296.
		response.setIntHeader(name, value.intValue());
	}

	/**
	 * Adds a response header with the given name and value. This method allows
	 * response headers to have multiple values. This method does nothing if the
	 * response has been committed.
	 */
	public static void addHeader(String name, String value) {
		HttpServletResponse response = Instance.getCurrent().getResponse();
		response.addHeader(name, value);
	}

	/**
	 * Adds a response header with the given name and date-value. The date is
	 * specified in terms of milliseconds since the epoch. This method allows
	 * resposne headers to have multiple values. This method does nothing if the
	 * response has been committed.
	 */
	public static void addDateHeader(String name, Date value) {
		HttpServletResponse response = Instance.getCurrent().getResponse();
		response.addDateHeader(name, value.getTime());
	}

	/**
	 * Adds a response header with the given name and integer value. This method
	 * allows response headers to have multiple values. This method does nothing
	 * if the response has been committed.
	 */
	public static void addLongHeader(String name, Long value) {
		HttpServletResponse response = Instance.getCurrent().getResponse();
		// Same narrowing to int as setLongHeader.
		response.addIntHeader(name, value.intValue());
	}

	/**
	 * Return URL to page for login, with always real host
	 * 
	 * @param pageID
	 *            pageID
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID, String additionalParams) throws PalioException {
		// Without an explicit login page, the current page serves as the login page ID.
		return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(),
				additionalParams, null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageLoginID,
			String additionalParams) throws PalioException {
		return _login(pageID, rowID, "Login", pageLoginID, additionalParams,
				null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID,
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String pageLogin,
			String additionalParams) throws PalioException {
		return _login(pageID, rowID, "Login", pageLogin, additionalParams, null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			String additionalParams) throws PalioException {
		return _login(pageID, null, "Login", Instance.getCurrent().getPageID(),
				additionalParams, null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageLoginID,
			String additionalParams) throws PalioException {
		return _login(pageID, null, "Login", pageLoginID, additionalParams,
				null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String pageLogin,
			String additionalParams) throws PalioException {
		return _login(pageID, null, "Login", pageLogin, additionalParams, null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID) throws PalioException {
		return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), null,
				null);
	}

	public static String login(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID)
			throws PalioException {
		return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), null,
				null);
	}

	public static String loginProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID, String additionalParams) throws PalioException {
		return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), additionalParams,
				protocol);
	}

	public static String loginProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID, String pageLogin, String additionalParams)
			throws PalioException {
		return _login(pageID, rowID, "Login", pageLogin, additionalParams,
				protocol);
	}

	public static String loginProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID, Long pageLoginID, String additionalParams)
			throws PalioException {
		return _login(pageID, rowID, "Login", pageLoginID, additionalParams,
				protocol);
	}

	public static String loginProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			String additionalParams) throws PalioException {
		return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), additionalParams,
				protocol);
	}

	public static String loginProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID) throws PalioException {
		return _login(pageID, rowID, "Login", Instance.getCurrent().getPageID(), null,
				protocol);
	}

	public static String loginProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID)
			throws PalioException {
		return _login(pageID, null, "Login", Instance.getCurrent().getPageID(), null,
				protocol);
	}

	/**
	 * Computes URL for login
	 * 
	 * @param ID
	 *            page ID
	 * @param rowID
	 *            row ID
	 * @param action
	 *            login action
	 * @param loginPageID
	 *            login page ID
	 * @param additionalParams
	 *            additionalParams
	 * @return login URL
	 */
	private static String _login(Object ID, Object rowID, String action,
			Long loginPageID, String additionalParams, String protocol)
			throws PalioException {
		// A Number goes straight through, and must be a Long to pass the cast in the page URL
		// builder. A numeric string is passed on as a string; the parse here only tests it and its
		// result is dropped. Anything else is looked up as a page code.
		if (ID instanceof Number) {
			return _pageURL(ID, rowID, action, null, Instance.getCurrent().getSession(),
					loginPageID, additionalParams, protocol);
		} else {
			try {
				Long.parseLong(ID.toString());
				return _pageURL(ID, rowID, action, null,
						Instance.getCurrent().getSession(), loginPageID,
						additionalParams, protocol);
			} catch (NumberFormatException e) {
			}
			return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache()
					.getPage(ID.toString()), rowID, action, null, Instance.getCurrent()
					.getSession(), loginPageID, additionalParams, protocol);
		}
	}

	private static String _login(Object ID, Object rowID, String action,
			String loginPageCode, String additionalParams, String protocol)
			throws PalioException {
		// A null login page code gives a null login page ID, so no _LoginID is written.
		return _login(
				ID,
				rowID,
				action,
				loginPageCode != null ? Instance.getCurrent().getInstance().getElementByCodeCache()
						.getPage(loginPageCode) : null, additionalParams,
				protocol);
	}

	/**
	 * Return URL to logout, with always real host
	 * 
	 * @param pageID
	 *            pageID
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String logout(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID, String additionalParams) throws PalioException {
		// The cast picks the Long overload of _login; a bare null would match both overloads and
		// not compile.
		return _login(pageID, rowID, "Logout", (Long) null, additionalParams, null);
	}

	/**
	 * Return URL to logout, with always real host
	 * 
	 * @param pageID
	 *            pageID
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String logout(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			String additionalParams) throws PalioException {
		return _login(pageID, null, "Logout", (Long) null, additionalParams, null);
	}

	/**
	 * Return URL to logout, with always real host
	 * 
	 * @param pageID
	 *            pageID
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 */
	public static String logout(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID) throws PalioException {
		return _login(pageID, rowID, "Logout", (Long) null, null, null);
	}

	/**
	 * Return URL to logout, with always real host
	 * 
	 * @param pageID
	 *            pageID
	 */
	public static String logout(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID)
			throws PalioException {
		return _login(pageID, null, "Logout", (Long) null, null, null);
	}

	/**
	 * Return URL to logout, with always real host
	 */
	public static String logout() {
		// Logs out to the instance's default page, with no login page, extra parameters or forced
		// protocol.
		return _pageURL(Instance.getCurrent().getInstance().getDefaultPageID(), null,
				"Logout", null, Instance.getCurrent().getSession(), null, null,
				null);
	}

	public static String logoutProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID, String additionalParams) throws PalioException {
		return _login(pageID, rowID, "Logout", (Long) null, additionalParams,
				protocol);
	}

	public static String logoutProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			String additionalParams) throws PalioException {
		return _login(pageID, null, "Logout", (Long) null, additionalParams,
				protocol);
	}

	public static String logoutProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID,
			Object rowID) throws PalioException {
		return _login(pageID, rowID, "Logout", (Long) null, null, protocol);
	}

	public static String logoutProtocol(
			String protocol,
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID_OR_CODE) Object pageID)
			throws PalioException {
		return _login(pageID, null, "Logout", (Long) null, null, protocol);
	}

	public static String logoutProtocol(String protocol) {
		// The _LoginPageID global parameter must hold a decimal string.
		String param = (String) Instance.getCurrent().getGlobalParam("_LoginPageID");
		return _pageURL(param != null ? new Long(param) : null, null, "Logout", null,
				Instance.getCurrent().getSession(), null, null, protocol);
	}

	/**
	 * Write byte arrays as binary output to client (Page must be binary)
	 * 
	 * @param data
	 *            data to write
	 */
	public static void writeBinary(byte[] data) throws PalioException {
		// Null data writes nothing. The page must be binary so that an output stream exists. Write
		// errors are rethrown as PalioException with code 20 and the cause's text.
		if (data == null)
			return;
		OutputStream out = Instance.getCurrent().getOutputStream();
		if (out == null)
			throw new PalioException("This Page is not binary (set Page as binary)");
		try {
			out.write(data);
		} catch (Exception e) {
			throw new PalioException(20, e.toString());
		}
	}

	/**
	 * Write input stream data as binary output to client (Page must be binary).
	 * Data is copied through a 10 KB buffer.
	 * 
	 * @param data
	 *            data to write
	 */
	public static void writeBinary(InputStream data) throws IOException,
			PalioException {
		if (data == null)
			return;
		OutputStream out = Instance.getCurrent().getOutputStream();
		if (out == null)
			throw new PalioException("This Page is not binary (set Page as binary)");
		// Copies in 10240-byte chunks until end of stream. The input stream is not closed here,
		// and IOException is passed on unwrapped.
		byte[] buf = new byte[10240];
		while (true) {
			int result = data.read(buf);
			if (result == -1)
				break;
			out.write(buf, 0, result);
		}
	}

	/**
	 * Is upload request (from POST with multipart/form-data encoding)
	 */
	public static Boolean isUploadRequest() {
		// True only for a multipart request as recognised by commons-fileupload.
		return ServletFileUpload.isMultipartContent(Instance.getCurrent()
				.getRequest());
	}

	/**
	 * Read message body and return it as string
	 */
	public static String getRequestContent() throws IOException {
		// Every line gets '\n', so "a\r\nb" becomes "a\nb\n" and an empty body gives "". The
		// servlet reader can be taken only once per request, and not after getInputStream.
		BufferedReader reader = Instance.getCurrent().getRequest().getReader();
		StringBuilder buf = new StringBuilder(4096);
		String line = reader.readLine();
		while (line != null) {
			buf.append(line).append('\n');
			line = reader.readLine();
		}
		return buf.toString();
	}

	/**
	 * Get contenet of resource at URL without special header attributes.
	 */
	public static String urlContent(String url) throws PalioException {
		return urlContent(url, null, null, null, null, null, null);
	}

	public static String urlContent(String url, Long connectTimeout, Long readTimeout) throws PalioException {
		return urlContent(url, null, null, null, null, connectTimeout, readTimeout);
	}

	/**
	 * Get contenet of resource at URL without special header attributes.
	 */
	public static String urlContent(String url, String charset) throws PalioException {
		return urlContent(url, null, null, charset, null, null, null);
	}
	public static String urlContent(String url, String charset, Long connectTimeout, Long readTimeout) throws PalioException {
		return urlContent(url, null, null, charset, null, connectTimeout, readTimeout);
	}

	/**
	 * Get contenet of resource at URL without special header attributes.
	 */
	public static String urlContent(String url, String user, String password)
		throws PalioException
	{
		return urlContent(url, user, password, null, null, null, null);
	}
	public static String urlContent(String url, String user, String password, Long connectTimeout, Long readTimeout)
			throws PalioException
	{
		return urlContent(url, user, password, null, null, connectTimeout, readTimeout);
	}

	/**
	 * Get contenet of resource at URL without special header attributes.
	 */
	public static String urlContent(String url, String user, String password,
			String charset) throws PalioException {
		return urlContent(url, user, password, charset, null, null, null);
	}
	public static String urlContent(String url, String user, String password,
									String charset, Long connectTimeout, Long readTimeout) throws PalioException {
		return urlContent(url, user, password, charset, null, connectTimeout, readTimeout);
	}

	/**
	 * Get contenet of response with special header attributes
	 * @param headerProperties - headerProperties - input and output parameters as a Map of request property keys and values
	 */
	public static String urlContent(
			String url,
			String user,
			String password,
			String charset,
			Map headerProperties) throws PalioException {
		return urlContent(url, user, password, charset, headerProperties, null, null);
	}

	/**
	 * Get contenet of response with special header attributes
	 * @param headerProperties - input and output parameters as a Map of request property keys and values
	 * @param connectTimeout in seconds
	 * @param readTimeout in seconds
	 */
	public static String urlContent(
			String url,
			String user,
			String password,
			String charset,
			Map headerProperties,
			Long connectTimeout,
			Long readTimeout)
			throws PalioException
	{
		StringBuffer  content = new StringBuffer ();
		BufferedReader in = null;
		try {
			URL _url = new URL(url);
			URLConnection urlConnection = _url.openConnection();
			// Timeouts are given in seconds and converted to milliseconds, so 30 becomes 30000.
			// Null keeps the connection's default. The product is computed in int, so values above
			// 2147483 seconds overflow.
			if (connectTimeout != null) {
				urlConnection.setConnectTimeout(connectTimeout.intValue() * 1000);
			}
			if (readTimeout != null) {
				urlConnection.setReadTimeout(readTimeout.intValue() * 1000);
			}
			// Basic authentication is sent only for a non-empty user, as the Base64 of
			// "user:password".
			if (user != null && !"".equals(user)) {
				String authorizationString = user + ':' + password;
				String encoding = Base64.encodeBase64String(authorizationString.getBytes());
				urlConnection.setRequestProperty("Authorization", "Basic " + encoding);
			}
			// Keys and values must be Strings. Entries with a null or empty key are skipped.
			if (headerProperties != null) {
				for (Object o : headerProperties.entrySet()) {
					Map.Entry entry = (Map.Entry) o;
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					if (key != null && !"".equals(key))
						urlConnection.setRequestProperty(key, value);
				}
			}

			in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), charset == null ? "ISO-8859-2"
					: charset));
			// The body is decoded with the given charset, or ISO-8859-2 when it is null. Every
			// line ends in '\n' whatever the server sent.
			String line;
			while ((line = in.readLine()) != null)
				content.append(line).append('\n');

			// The same map is then cleared and refilled with the response headers, each value a
			// List<String>. For HTTP connections the status line comes under a null key, so the
			// map must be mutable and accept a null key.
			if (headerProperties != null) {
				headerProperties.clear();
				for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
					headerProperties.put(entry.getKey(), entry.getValue());
				}
			}
		} catch (IOException ex) {
			// Any I/O failure is wrapped in PalioException. A failure while closing is ignored.
			throw new PalioException(ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException exx) {
				}
			}
		}
		return content.toString();
	}

	/**
	 * is Protected
	 * 
	 * @return true if page is protected by temporal code
	 */
	public Boolean isProtected(
			@PalioParam(meaning = PalioParamMeaning.PAGE_ID) Long pageId)
			throws PalioException {
		// Uses the instance this module was created for, not the current context's instance.
		return instance.getPage(pageId).isProtected();
	}

	/**
	 * Set status of HTML Client
	 * 
	 * @param status
	 *            to set: 200 - ok, 404 - page not found
	 */
	public static void setStatus(Long status) {
		// Does nothing when no status, context or response is available.
		if (status != null) {
			Current curr = Instance.getCurrent();
			if (curr != null) {
				HttpServletResponse response = curr.getResponse();
				if (response != null)
					response.setStatus(status.intValue());
			}
		}
	}

	/**
	 * Add cookie
	 * 
	 * @param name
	 *            name of cookie
	 * @param value
	 *            value of cookie
	 */
	public void addCookie(String name, String value) {
		// The name is prefixed with the instance's cookie name and the path is "/". No max age is
		// set, so the servlet default makes it a browser-session cookie.
		Cookie cookie = new Cookie(instance.getCookieName() + name,
				value);
		cookie.setPath("/");
		Instance.getCurrent().getResponse().addCookie(cookie);
	}

	/**
	 * Add cookie
	 * 
	 * @param name
	 *            name of cookie
	 * @param value
	 *            value of cookie
	 * @param expire
	 *            max age in seconds (-1 when the user close page)
	 */
	public void addCookie(String name, String value, Long expire) {
		Cookie cookie = new Cookie(instance.getCookieName() + name,
				value);
		cookie.setPath("/");
		// expire must be non-null. Under the servlet rules, 0 deletes the cookie and a negative
		// value keeps it only for the browser session.
		cookie.setMaxAge(expire.intValue());
		Instance.getCurrent().getResponse().addCookie(cookie);
	}

	/**
	 * Add cookie
	 * 
	 * @param fullName
	 *            name of cookie
	 * @param value
	 *            value of cookie
	 * @param path
	 *            path
	 * @param expire
	 *            max age in seconds (-1 when the user close page)
	 */
	public void addCookieRaw(String fullName, String path, String value,
			Long expire) {
		// The raw variant adds no prefix and uses the path as given.
		Cookie cookie = new Cookie(fullName, value);
		cookie.setPath(path);
		cookie.setMaxAge(expire.intValue());
		Instance.getCurrent().getResponse().addCookie(cookie);
	}

	/**
	 * Get cookies as HashMap
	 * 
	 * @return get cookies
	 */
	public HashMap<String, String> getCookies() {
		Current current = Instance.getCurrent();
		HttpServletRequest request = current.getRequest();
		if (request == null)
			return null;
		Cookie[] cookiesArray = request.getCookies();
		// Returns null, not an empty map, when there is no request or no cookie.
		if (cookiesArray == null || cookiesArray.length == 0)
			return null;
		HashMap<String, String> cookies = new HashMap<String, String>(cookiesArray.length);
		for (Cookie cookie : cookiesArray) {
			// replaceFirst treats the instance cookie prefix as a regular expression and removes
			// its first match anywhere in the name, not only at the start. With prefix "p_",
			// "p_lang" becomes "lang" and "x_p_a" becomes "x_a". Names without the prefix are kept
			// whole, and a later cookie with the same resulting name overwrites an earlier one.
			cookies.put(cookie.getName().replaceFirst(
					instance.getCookieName(), ""), cookie.getValue());
		}
		return cookies;
	}

	/**
	 * Get cookies as HashMap. Don't add the cookie's prefix.
	 * 
	 * @return get raw cookies
	 */
	public HashMap<String, String> getCookiesRaw() {
		Current current = Instance.getCurrent();
		HttpServletRequest request = current.getRequest();
		if (request == null)
			return null;
		Cookie[] cookiesArray = request.getCookies();
		if (cookiesArray == null || cookiesArray.length == 0)
			return null;
		HashMap<String, String> cookies = new HashMap<String, String>(cookiesArray.length);
		for (Cookie cookie : cookiesArray) {
			cookies.put(cookie.getName(), cookie.getValue());
		}
		return cookies;
	}

	/**
	 * Get cookie value by full name
	 * 
	 * @param fullName
	 *            name of cookie
	 * @param path
	 *            path - currently ignored (all cookies gathered from all paths)
	 * @return value of cookie or null if not found
	 */
	public String getCookieRaw(String fullName, String path) {
		// path is not used; the lookup is by full name over all cookies the request sent.
		HashMap<String, String> cookies = getCookiesRaw();
		if (cookies != null) {
			return cookies.get(fullName);
		}
		return null;
	}

	/**
	 * Get cookie value
	 * 
	 * @param name
	 *            name of cookie
	 * @return value of cookie or null if not found
	 */
	public String getCookie(String name) {
		HashMap cookies = getCookies();
		if (cookies != null) {
			String cookie = (String) cookies
					.get(name);
			return cookie;
		}
		return null;
	}

	/**
	 * Computes URL for code (with parameters automatically passed)
	 * 
	 * @param code
	 *            code (alias)
	 * @param rowID
	 *            row ID
	 * @param action
	 *            login action
	 * @param uniqueID
	 *            uniqueID
	 * @param session
	 *            session to include data
	 * @param loginPageID
	 *            login page ID
	 * @param additionalParams
	 *            additionalParams
	 * @return code URL
	 */
	static String _url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, String action, Boolean uniqueID, PSession session,
			Object loginPageID, String additionalParams) throws PalioException {
		// The code is resolved through the element-by-code cache. The protocol is always null, so
		// the request's protocol is kept unless a secure run host forces https.
		return _pageURL(Instance.getCurrent().getInstance().getElementByCodeCache()
				.getPage(code), rowID, action, uniqueID, session, loginPageID,
				additionalParams, null);
	}

	/**
	 * Return URL for code
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 * @param includeSessionInfo
	 *            includeSessionInfo
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, String additionalParams, Boolean includeSessionInfo)
			throws PalioException {
		return _url(code, rowID, null, null,
				includeSessionInfo ? Instance.getCurrent().getSession() : null,
				includeSessionInfo ? Palio.getParam("_LoginID") : null,
				additionalParams);
	}

	/**
	 * Return URL for code, with always real host
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, String additionalParams) throws PalioException {
		return _url(code, rowID, null, null, Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"), additionalParams);
	}

	/**
	 * Return URL for code, with always real host
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, Boolean uniqueID, String additionalParams)
			throws PalioException {
		return _url(code, rowID, null, uniqueID, Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"), additionalParams);
	}

	/**
	 * Return URL for code, with always real host
	 * 
	 * @param code
	 *            code
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			String additionalParams) throws PalioException {
		return _url(code, null, null, null, Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"), additionalParams);
	}

	/**
	 * Return URL for code, with always real host
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID) throws PalioException {
		return _url(code, rowID, null, null, Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"), null);
	}

	/**
	 * Return URL for code, with always real host
	 * 
	 * @param code
	 *            code
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code)
			throws PalioException {
		return _url(code, null, null, null, Instance.getCurrent().getSession(),
				Palio.getParam("_LoginID"), null);
	}

	/**
	 * Change table of parameters (from user choice, column names, ...) into URL
	 * parameters string
	 * 
	 * @param params
	 *            params
	 */
	private static String toURLParams(Object[] params) {
		if (params != null) {
			StringBuilder buf = new StringBuilder(1024);
			for (Object param : params) {
				// Names must be Strings. Values are appended unencoded and joined with a bare "&",
				// which the page URL builder then turns into "&amp;". Null values are skipped, and
				// an empty array gives "".
				Object value = Palio.getParam((String) param);
				if (value != null)
					buf.append('&').append(param).append('=').append(value);
			}
			return buf.toString();
		} else
			return null;
	}

	/**
	 * Return URL for code (parameters by user choice)
	 * 
	 * @param code
	 *            code
	 * @param params
	 *            parameter choice (or columns)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param sessionInfo
	 *            true - add session information
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object[] params, Boolean uniqueID, Boolean sessionInfo)
			throws PalioException {
		Current current = Instance.getCurrent();
		return _pageURL(current.getInstance().getElementByCodeCache().getPage(code),
				null, null, uniqueID, sessionInfo ? current.getSession() : null,
				sessionInfo ? Palio.getParam("_LoginID") : null,
				toURLParams(params), null);
	}

	/**
	 * Return URL for code (parameters by user choice)
	 * 
	 * @param code
	 *            code
	 * @param params
	 *            parameter choice (or columns)
	 * @param uniqueID
	 *            true - force unique ID
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object[] params, Boolean uniqueID) throws PalioException {
		Current current = Instance.getCurrent();
		return _pageURL(current.getInstance().getElementByCodeCache().getPage(code),
				null, null, uniqueID, current.getSession(),
				Palio.getParam("_LoginID"), toURLParams(params), null);
	}

	/**
	 * Return URL for code (parameters by user choice)
	 * 
	 * @param code
	 *            code
	 * @param params
	 *            parameter choice (or columns)
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object[] params) throws PalioException {
		Current current = Instance.getCurrent();
		return _pageURL(current.getInstance().getElementByCodeCache().getPage(code),
				null, null, null, current.getSession(), Palio.getParam("_LoginID"),
				toURLParams(params), null);
	}

	/**
	 * Change table of parameters (from user choice, column names, ...) into URL
	 * parameters string
	 * 
	 * @param params
	 *            params
	 */
	private static String toURLParams(Map<String, Object> params) {
		if (params == null)
			return null;
		StringBuilder buf = new StringBuilder(1024);
		for (Map.Entry<String, Object> p : params.entrySet()) {
			if (p.getValue() == null)
				continue;
			// Values are URL-encoded but keys are not. The "&amp;" separator means the page URL
			// builder keeps this string as it is.
			String value = Utils.urlEncode(p.getValue().toString());
			buf.append("&amp;").append(p.getKey()).append('=').append(value);
		}
		return buf.toString();
	}

	/**
	 * Return URL for code, with always real host and script additional
	 * parameters
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 * @param includeSessionInfo
	 *            includeSessionInfo
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, Map<String, Object> additionalParams,
			Boolean includeSessionInfo) throws PalioException {
		return url(code, rowID, toURLParams(additionalParams),
				includeSessionInfo);
	}

	/**
	 * Return URL for code, with always real host and script additional
	 * parameters
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, Map<String, Object> additionalParams)
			throws PalioException {
		return url(code, rowID, toURLParams(additionalParams));
	}

	/**
	 * Return URL for code, with always real host and script additional
	 * parameters
	 * 
	 * @param code
	 *            code
	 * @param rowID
	 *            row ID - should be already HTTPURLCode (or null)
	 * @param uniqueID
	 *            true - force unique ID
	 * @param additionalParams
	 *            additionalParams
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Object rowID, Boolean uniqueID, Map<String, Object> additionalParams)
			throws PalioException {
		return url(code, rowID, uniqueID, toURLParams(additionalParams));
	}

	/**
	 * Return URL for code, with always real host and script additional
	 * parameters
	 * 
	 * @param code
	 *            code
	 * @param additionalParams
	 *            call additionalParams
	 */
	public static String url(
			@PalioParam(meaning = PalioParamMeaning.PAGE_CODE) String code,
			Map<String, Object> additionalParams) throws PalioException {
		return url(code, toURLParams(additionalParams));
	}
	
	/**
	 * Checks whether the uniqueID request parameter has the correct value
	 * 
	 * @return Boolean - true if the uniqueID hidden parameter (required if page
	 *         has the "Required uniqueID" flag set) contains correct value,
	 *         false otherwise
	 */
	public Boolean checkUniqueID() {
		// A missing or non-numeric _UniqueID gives false.
		String uniqueIDString = (String) Palio.getParam("_UniqueID");
		if (uniqueIDString != null) {
			try {
				Long uniqueID = Long.parseLong(uniqueIDString);
				return instance.checkUniqueID(uniqueID.longValue());
			} catch (Exception e) {
				// NumberFormatException ,NullPointerException
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the uniqueID request parameter has the correct value
	 * 
	 * @param uniqueID
	 *            uniqueID
	 * @return Boolean - true if the uniqueID hidden parameter (required if page
	 *         has the "Required uniqueID" flag set) contains correct value,
	 *         false otherwise
	 */
	public Boolean checkUniqueID(Long uniqueID) {
		// A null uniqueID gives false without consulting the instance.
		return uniqueID != null && instance.checkUniqueID(uniqueID.longValue());
	}
	
}
