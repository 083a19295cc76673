/*
 * Serves one page of a palio Instance per HTTP request. service picks the instance from _Instance
 * (which switches on the long "old style" parameter names) or _I, or else from the Host header; it
 * checks that the instance is running and enabled, reserves capacity and may redirect plain HTTP
 * to HTTPS before calling buildResponse. buildResponse collects the session ID, key and connection
 * names from URL parameters or cookies and loads the session. It then runs the parameter and
 * checksum checks, handles Login and Logout by redirecting, enforces page protection and unique-ID
 * rules, answers 304 for unchanged bodies and writes the body as text or binary. Exceptions return
 * to service, which renders them with mainErrorFormat and always clears thread resources and
 * releases capacity.
 */
package html;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Constants;
import palio.Current;
import palio.ErrorFormatter;
import palio.Instance;
import palio.InstanceLifeCycleState;
import palio.Logger;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.Version;
import palio.config.PalioConfig;
import palio.modules.Page;
import palio.modules.Palio;
import palio.pelements.PPage;
import palio.pelements.PSession;
import palio.util.AttackDetection;

/** THIS SCRIPT PROCESSES PAGE !
 *  http://host/html.run?_Instance=instanceName&_PageID=pageID&_SessionID=sessionID&_SessionKey=key
 *  http://host/html.run?_I=instanceName&_P=pageID&_si=sessionID&_sk=key
 *  http://host/html.run?_I=instanceName&_P=pageID&_si=sessionID&_sk=key&_ui=uniqueID 
 *	- sessionID and key - in case of isSessionUrl() == true 
 * 	- uniqueID (long) - if page.reqUniqueID() == true
 */
/** Login and logout processing by typing (url) in browser. For example:
 * http://host/html.run?_I=instance&_P=pageID&_si=sessionID&_sk=key&_A=Logout
 * http://host/html.run?_I=instance&_P=pageID&_UserName=nnnnn&_Password=ppppp&_A=Login 
 */
public final class run extends HttpServlet {	
	private static final long serialVersionUID = -3948038066445635110L;

	/**
	 * Builds an html.run URL on the same host that carries the instance name, the _LoginID page
	 * with _Error=NoSession when _LoginID is given, and the connection names. When allConn is set,
	 * only _ac is forwarded, so any _dc, _uc, _sc, _rec or _roc values given separately are
	 * dropped. A checksum over the query part is appended before redirect sends the URL.
	 */
	private void redirectToLoginPage(
            HttpServletRequest request, HttpServletResponse response, Instance instance, 
            String instanceName, String queryProtocol, String queryHost,
            String allConn, String dataConn, String userConn, String sesConn,
            String regionConn, String roleConn
            ) throws IOException, PalioException {
        // redirect to Login Page
        StringBuilder redirect = new StringBuilder(192);
        Page._hostURL(redirect, queryProtocol, queryHost, instance.runSecure(), instance.runHost(),
                null, instance.includeUrlContext());
        // offset marks the first character after '?', so the checksum added at the end covers only
        // the query parameters and not the host prefix.
        redirect.append("html.run?"); int offset = redirect.length();
        // Note there is no escaping of parameter
        redirect.append("_Instance=").append(instanceName);
        String pp = ValidParameterReader.getParameter(request, "_LoginID");
        if (pp != null) {
            redirect.append("&amp;_PageID=");
            Utils.encodeURL(pp, redirect, 0);
            redirect.append("&amp;_Error=NoSession");
        }
        if (allConn != null) {
            redirect.append("&amp;_ac=");
            Utils.encodeURL(allConn, redirect, 0);
        } else {
            if (dataConn != null) {
                redirect.append("&amp;_dc=");
                Utils.encodeURL(dataConn, redirect, 0);
            }
            if (userConn != null) {
                redirect.append("&amp;_uc=");
                Utils.encodeURL(userConn, redirect, 0);
            }
            if (sesConn != null) {
                redirect.append("&amp;_sc=");
                Utils.encodeURL(sesConn, redirect, 0);
            }
            if (regionConn != null) {
                redirect.append("&amp;_rec=");
                Utils.encodeURL(regionConn, redirect, 0);
            }
            if (roleConn != null) {
                redirect.append("&amp;_roc=");
                Utils.encodeURL(roleConn, redirect, 0);
            }
        }
        // The checksum is keyed by the instance SID, the same key that HTTPverifyCheckSum checks
        // in buildResponse when the redirected request arrives.
        Utils.addCheckSum(instance.getSID(), redirect, offset);
        redirect(instance, response, "Sending login page, please wait", redirect.toString());
    }

    /**
     * Throws 403 when a parameter is in the parsed map but its name is not in the raw query
     * string, which means it came only from the request body. The test is a substring match, so
     * for example "_I" is also found inside "_Instance=...". If queryParams is null and the
     * parameter is present, contains throws NullPointerException.
     */
    private void checkParam(String param, String queryParams, Map params)
            throws PalioException {
        if (params.get(param) != null && !queryParams.contains(param))
            throw new PalioException(403, Messages.getLabel("Error.WrongAddress"));
    }

    /**
     * Applies checkParam to the instance, page and action names, and to the session ID and key
     * when checkSessions is set. oldStyle picks the long names, for example _PageID instead of _P.
     */
    private void checkBaseQueryParams(
            String queryParams, Map params, boolean checkSessions, boolean oldStyle
    ) throws PalioException {
        checkParam(oldStyle ? "_Instance" : "_I", queryParams, params);
        checkParam(oldStyle ? "_PageID" : "_P", queryParams, params);
        if (checkSessions) {
            checkParam(oldStyle ? "_SessionID" : "_si", queryParams, params);
            checkParam(oldStyle ? "_SessionKey" : "_sk", queryParams, params);
        }
        checkParam(oldStyle ? "_Action" : "_A", queryParams, params);
    }
    
    private final void buildResponse(
    		HttpServletRequest request, HttpServletResponse response, Instance instance, boolean oldStyle,
    		String queryHost, String clientIP) throws IOException, PalioException {    
        // DATA of the request:
        String instanceName = instance.getName();
        String _pageID = ValidParameterReader.getParameter(request, oldStyle ? "_PageID" : "_P");
        // A missing page parameter falls back to the instance default page. A non-numeric one
        // throws NumberFormatException, which service turns into a 404 with Error.PageIDFormat.
        Long pageID = (_pageID != null ? Long.valueOf(_pageID) : instance.getDefaultPageID());
        String action = ValidParameterReader.getParameter(request, oldStyle ? "_Action" : "_A");
        String uniqueID = ValidParameterReader.getParameter(request, oldStyle ? "_UniqueID" : "_ui");
        
        // These are used in redirects after login / logout
        String queryProtocol = (request.getRequestURL().charAt(4) == 's') ? "https" : "http"; 
        String queryURI = request.getRequestURI();
        String sesID = null, sesKey = null, allConn = null, dataConn = null, sesConn = null, userConn = null,
                roleConn = null, regionConn = null;
        // Number of parameters allowed before the checksum is verified at the check further down.
        // It is 1 by default and 2 when _ac is present in URL-session mode. Example:
        // "?_I=shop&_ac=c1" has 2 parameters, so it is not checked; adding "_P=5" makes 3, which
        // is more than 2, so the checksum must verify.
        int allowedParams = 1;
        if (instance.isSessionUrl()) {  // session is passed in URL
            sesID = ValidParameterReader.getParameter(request, oldStyle ? "_SessionID" : "_si");
            sesKey = ValidParameterReader.getParameter(request, oldStyle ? "_SessionKey" : "_sk");
            allConn = ValidParameterReader.getNoEmptyParameter(request, "_ac");
            if (allConn != null) allowedParams += 1;
            userConn = ValidParameterReader.getNoEmptyParameter(request, "_uc");
            // Each specific connection (user, session, data, role, region) falls back to _ac when
            // its own parameter is absent, so a single _ac sets all six.
            if (userConn == null) userConn = allConn;
            sesConn = ValidParameterReader.getNoEmptyParameter(request, "_sc");
            if (sesConn == null) sesConn = allConn;
            dataConn = ValidParameterReader.getNoEmptyParameter(request, "_dc");
            if (dataConn == null) dataConn = allConn;
            roleConn = ValidParameterReader.getNoEmptyParameter(request, "_roc");
            if (roleConn == null) roleConn = allConn;
            regionConn = ValidParameterReader.getNoEmptyParameter(request, "_rec");
            if (regionConn == null) regionConn = allConn;
        }
        // Cookies 
        Cookie[] cookies = null;
        String cookieSessionName = null;
        String cookieSesID = null, cookieSesKey = null;
        String cookieAllConn = null, cookieUserConn = null, cookieSesConn = null, cookieDataConn = null;
        String cookieRoleConn = null, cookieRegionConn = null;
        if (instance.isSessionCookies()) {
            cookies = request.getCookies();
            if (instance.isSessionUrl()) {
                // When a session comes both in the URL and in cookies, the URL session is accepted
                // only if a cookie named by getCookieSession(sesID) holds exactly the URL key. No
                // cookies at all, a matching cookie with another value, or no matching cookie each
                // send the client to the login page.
                if (sesID != null) {
                    if (cookies == null) {//redirect to Login Page
                        redirectToLoginPage(request, response, instance, 
                                instanceName, queryProtocol, queryHost, 
                                allConn, dataConn, userConn, sesConn, regionConn, roleConn);
                        return;
                    }
                    boolean noKey = true;
                    for (int i = 0; i < cookies.length; i++) {
                        // This depends only on sesID, so it gives the same name on every pass
                        // through the loop.
                        cookieSessionName = instance.getCookieSession(sesID);
                        if (cookies[i].getName().equals(cookieSessionName)) {
                            if (cookies[i].getValue().equals(sesKey)) noKey = false;
                            else {  //redirect to Login Page
                                redirectToLoginPage(request, response, instance, 
                                        instanceName, queryProtocol, queryHost, 
                                        allConn, dataConn, userConn, sesConn, regionConn, roleConn);
                                return;
                            }
                        }
                    }
                    if (noKey) {//redirect to Login Page
                        redirectToLoginPage(request, response, instance, 
                                instanceName, queryProtocol, queryHost, 
                                allConn, dataConn, userConn, sesConn, regionConn, roleConn);
                        return;
                    }
                }
            } else {// session is not in URL - read it from cookies
                // In cookie-only mode all eight values start as null, so the cookies named by the
                // instance are their only source. The configured names are dereferenced with
                // equals, so every getter here must return a non-null name.
                cookieSesID = instance.getCookieSessionID();
                cookieSesKey = instance.getCookieSessionKey();
                cookieAllConn = instance.getCookieAllConn();
                cookieUserConn = instance.getCookieUserConn();
                cookieSesConn = instance.getCookieSessionConn();
                cookieRoleConn = instance.getCookieRoleConn();
                cookieRegionConn = instance.getCookieRegionConn();
                cookieDataConn = instance.getCookieDataConn();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if (cookieSesID.equals(cookie.getName())) sesID = cookie.getValue(); 
                        if (cookieSesKey.equals(cookie.getName())) sesKey = cookie.getValue();
                        if (cookieAllConn.equals(cookie.getName())) allConn = cookie.getValue();
                        if (cookieSesConn.equals(cookie.getName())) sesConn = cookie.getValue();
                        if (cookieUserConn.equals(cookie.getName())) userConn = cookie.getValue();
                        if (cookieRoleConn.equals(cookie.getName())) roleConn = cookie.getValue();
                        if (cookieRegionConn.equals(cookie.getName())) regionConn = cookie.getValue();
                        if (cookieDataConn.equals(cookie.getName())) dataConn = cookie.getValue();
                        // The scan stops once all eight values are found. Until then, a later
                        // cookie with the same name overwrites an earlier one.
                        if (sesID != null && sesKey != null && allConn != null 
                                && userConn != null && sesConn != null && dataConn != null
                                && roleConn != null && regionConn != null) break;
                    }
                }            
            }//isSessionUrl else
        }//isSessionCookies

        // The session ID is added to the thread name for diagnostics. service resets the name to
        // "Empty-html.run" when the request ends.
        Thread.currentThread().setName("jPALIO - " + instanceName + " - html.run - " + clientIP + " - Session: " + sesID);
        
        String queryParams = request.getQueryString();

    	// The instance lists which request headers to pass on. The map is copied so that filling
    	// in this request's values (null for headers the request lacks) does not change the
    	// instance's own map.
    	Map<String, String> headers = instance.getRequestHeaders();
    	
        if (headers != null) {
        	headers = new HashMap<String, String>(headers);

            for (Map.Entry<String, String> header : headers.entrySet()) {
                header.setValue(request.getHeader(header.getKey()));
            }
        }
        
        //PPage
        PPage page = instance.getPage(pageID);
        //Current
        Current current = new Current(
                instance, ErrorFormatter.HTML_STYLE, "html", page, request, response, 
                request.getParameterMap(), 
                allConn, dataConn, userConn, roleConn, regionConn, sesConn, 
                clientIP, headers, queryProtocol, queryHost, queryURI, queryParams
                );
       
        PSession session = null;
        // Check for the session
        try {
            // A lookup happens only when both ID and key are present. A non-numeric ID or a failed
            // lookup is caught and printed, which leaves session null. A session that is no longer
            // alive counts as no session. Without an ID and key, only instance.setActivity is
            // called.
            if (sesID != null && sesKey != null) {
                session = instance.getSession(sesConn, Long.valueOf(sesID), sesKey, clientIP);
                if (session != null) {
                    if (session.isAlive()) current.setSession(session);
                    else session = null;
                }
            } else instance.setActivity();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // A stale session cookie is removed when an ID was sent but no live session was found.
        if (instance.isSessionCookies() && session == null && sesID != null) {
            instance.removeCookieSession(response, sesID);
        }
        
        // Check for the attack
        detectSqlXssAttack(request, instance, queryURI, page, session);
        
        // When the checksum fails, the action is cleared so that no login or logout runs, and the
        // instance's checksum error page replaces the requested page. If no such page is
        // configured, the failure is rethrown to service.
        if (!page.noChecksum() && request.getParameterMap().size() > allowedParams) {
            // TEST CHECKSUM !
            try {
                Utils.HTTPverifyCheckSum(instance, queryParams); // Can throw exception
            } catch (Throwable e) {
                action = null;
                PPage checkSumPage = instance.getErrorCheckSumPage();
                if (checkSumPage == null) throw e; // Throw exception
                page = checkSumPage;
            }
        }
        
        // Process only first action
        // order of action is logout, login, other
        if (action != null) {
            // Logout ends the session, removes its cookie and redirects to the same request with
            // every parameter except the action, names starting with "_Session", _si, _sk and
            // _CheckSum. Example: "_I=a&_P=5&_si=9&_sk=k&_A=Logout" becomes
            // "html.run?_I=a&amp;_P=5", in the parameter map's iteration order. A fresh checksum
            // is added unless the page is noChecksum.
            if (action.equals("Logout")) { // LOGOUT !
                if (session != null) session.logout();		    
                instance.removeCookieSession(response, sesID);
                // redirect to the same page without session parameters
                StringBuilder redirect = new StringBuilder(2048);
                Page._hostURL(redirect, queryProtocol, queryHost, 
                        instance.runSecure(), instance.runHost(), null, instance.includeUrlContext());
                redirect.append("html.run?"); int offset = redirect.length();
                for (Iterator params = request.getParameterMap().entrySet().iterator(); params.hasNext();) {
                    Map.Entry param = (Map.Entry) params.next();
                    String tmp = ValidParameterReader.getParameterName((String) param.getKey());
                    Object[] values = (Object[]) param.getValue();
                    if (!tmp.equals("_Action") && !tmp.equals("_A") && !tmp.regionMatches(0, "_Session", 0, 8)
                            && !tmp.equals("_si") && !tmp.equals("_sk") && !tmp.equals("_CheckSum")) {
                        for (int i = 0; i < values.length; i++) {
                            // A separator is added only after a parameter has already been
                            // written, so the first one follows '?' directly.
                            if (redirect.charAt(redirect.length() - 1) != '?') {
                                redirect.append("&amp;"); //separator
                            }
                            Utils.encodeURL(tmp, redirect, 0);
                            redirect.append('=');
                            Utils.encodeURL((String) values[i], redirect, 0);
                        }
                    }
                }
                redirect(instance, response, 
                        "Logout process, please wait", 
                        page.noChecksum() ? redirect.toString() : Utils.HTTPaddCheckSum(instance.getSID(), redirect, offset)
                        );
                return;
            } else if (action.equals("Login")) { // LOGIN !
                String userName = ValidParameterReader.getParameter(request, "_UserName");
                StringBuilder redirect = new StringBuilder(2048);
                Page._hostURL(redirect, queryProtocol, queryHost, 
                        instance.runSecure(), instance.runHost(), null, instance.includeUrlContext());
                redirect.append("html.run?"); int offset = redirect.length();
                String password = ValidParameterReader.getParameter(request, "_Password");
                try { // main part: connect the user
                    if (instance.isSessionStoreRegion()) {
                        String region = ValidParameterReader.getParameter(request, "_RegionID");
                        if (region == null) throw new PalioException(403, "_RegionID not specified");
                        session = instance.login(userConn, sesConn, userName, password, clientIP, headers, session, Long.valueOf(region));
                    } else session = instance.login(userConn, sesConn, userName, password, clientIP, headers, session);

                    // After a successful login, URL sessions put the new ID and key first in the
                    // query, and cookie sessions replace the old cookie with one for the new
                    // session.
                    if (instance.isSessionUrl()) {
                        redirect.append(oldStyle ? "_SessionID=" : "_si=").append(session.getID());
                        redirect.append(oldStyle ? "&amp;_SessionKey=" : "&amp;_sk=").append(session.getKey());
                    }
                    if (instance.isSessionCookies()) {
                        instance.removeCookieSession(response, sesID);
                        instance.addCookieSession(response, current, session);
                    }
                } catch (Throwable ex) { // login failed
                    instance.removeCookieSession(response, sesID);
                    if (ex instanceof PalioException) {
                        PalioException error = (PalioException) ex;
                        // Errors with a nonzero code are logged at info level with their message.
                        // Code 0 is logged as an error with the exception, and exceptions other
                        // than PalioException are logged with only their message.
                        if (error.getCode() != 0) {
                            Logger.info(instance, 
                                    "Login failed,  Username: " + userName + ", " 
                                    + error.getMessage()
                                    + (instance.logBadPasswords() && error.getCode() == 2 ? " Password: "+ password : "")
                                    + ", IP:" + clientIP);
                        } else Logger.error(instance, "Login failed,"
                                + "  Username: " + userName + ", IP:" + clientIP, error);
                    } else Logger.error(instance, "Login failed, "
                                + " Username: " + userName + ", " + ex.getMessage());
                    // After a failed login the redirect goes to the _LoginID page. If there is
                    // none, _pageID becomes null, no page parameter is written and the target
                    // falls back to the default page.
                    _pageID = ValidParameterReader.getParameter(request, "_LoginID");
                    // After a failure nothing may have been written yet, so the separator is
                    // skipped right after '?'.
                    redirect.append(redirect.charAt(redirect.length()-1) == '?' ? "" : "&amp;")
                            .append("_Error=BadLogin");
                }
                if (_pageID != null) {
                    redirect.append(oldStyle ? "&amp;_PageID=" : "&amp;_P=");
                    Utils.encodeURL(_pageID, redirect, 0);
                }
                // The remaining parameters are copied, except the action, the credentials, the
                // page parameters (already written above) and the old checksum.
                for (Iterator params = request.getParameterMap().entrySet().iterator(); params.hasNext();) {
                    Map.Entry param = (Map.Entry) params.next();
                    String tmp = ValidParameterReader.getParameterName((String) param.getKey());
                    Object[] values = (Object[]) param.getValue();
                    if (!tmp.equals("_Action") && !tmp.equals("_A") && !tmp.equals("_UserName") && !tmp.equals("_Password")
                            && !tmp.equals("_PageID") && !tmp.equals("_P") && !tmp.equals("_CheckSum")) {
                        for (int i = 0; i < values.length; i++) {
                            redirect.append("&amp;"); //separator
                            Utils.encodeURL(tmp, redirect, 0);
                            redirect.append('=');
                            Utils.encodeURL((String) values[i], redirect, 0);
                        }
                    }
                }
                redirect(instance, response, 
                        "Login process, please wait",                         
                        page.noChecksum() ? redirect.toString() : Utils.HTTPaddCheckSum(instance.getSID(), redirect, offset)
                        );
                return;
            }
        }// LOGIN / LOGOUT
        
        // CHECK THE PERMISSIONS
        if (page.isProtected()) {
            // A protected page needs a live session: without one the client goes to the login
            // page, and with one that page.canAccess rejects the answer is 403 with the page ID.
            if (session == null) {
                redirectToLoginPage(request, response, instance, 
                        instanceName, queryProtocol, queryHost, 
                        allConn, dataConn, userConn, sesConn, regionConn, roleConn);
                return;
            } else if (!page.canAccess(session)) {
                mainErrorFormat(response, Messages.getLabel("Error.Name"),
					Messages.getLabel("Error.NoPermissions") + page.getID(), HttpServletResponse.SC_FORBIDDEN
					, null);
                return;
            }
        }
        // REQUIRES UNIQUE ID
        if (page.reqUniqueID()) {
            // A missing uniqueID, a non-numeric one (caught as an Exception) and one rejected by
            // checkUniqueID all give the same 403 response.
            if (uniqueID == null) {
                mainErrorFormat(response, Messages.getLabel("Error.Name"),
					Messages.getLabel("Error.WrongUniqueID") + page.getID(), HttpServletResponse.SC_FORBIDDEN
					, null);
                return;
            }
            try {
                if (!instance.checkUniqueID(Long.parseLong(uniqueID))) {
                    mainErrorFormat(response, Messages.getLabel("Error.Name"), 
						Messages.getLabel("Error.WrongUniqueID") + page.getID(), HttpServletResponse.SC_FORBIDDEN
						, null);
                    return;
                }
            } catch (Exception ex) {
                mainErrorFormat(response, Messages.getLabel("Error.Name"), 
					Messages.getLabel("Error.WrongUniqueID") + page.getID(), HttpServletResponse.SC_FORBIDDEN
					, null);
                return;
            }
        }
        // The page set here may be the checksum error page instead of the requested one.
        current.setPage(page);
        // keep the language category code of the page as a parameter
        if (page.isLangCategoryCode()) {
            Palio.setParam("lang.languageCategoryCode", page.getCode());
        }
        //Check if body was modified, and return HttpServletResponse.SC_NOT_MODIFIED
        Date lastUpdated = page.getLastBodyUpdated();
        // Conditional GET: getDateHeader returns -1 when If-Modified-Since is absent, so the limit
        // is 999 ms and any real timestamp passes through. The header has one-second precision.
        // Example: body updated at 12:00:00.700 and header 12:00:00 gives 700 <= 1000, so the
        // answer is 304. The ETag is sent in both cases, but Last-Modified only with a full
        // response.
        if (lastUpdated != null) {
            long lastModifiedSince = request.getDateHeader("If-Modified-Since");
            // one second tolerance for the milliseconds part
            long lastModified = lastUpdated.getTime();
            response.setHeader("ETag", page.getETag());
            if (lastModified <= lastModifiedSince + 1000) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;                
            } // else continue    				
            response.setDateHeader("Last-Modified", lastModified);
        }

        // FORMATTING A PAGE
        if (page.isNotBinary()) {
            // prepare the response
        	String mimeType = page.getMimeType();
        	// Text pages default to text/html, and the configured charset is always appended.
        	if (mimeType == null) mimeType = "text/html";
            response.setContentType(mimeType + "; charset=" + PalioConfig.getCharset());
            // header
            page.writeHeader();
            // page body
            PrintWriter out = response.getWriter();
            // The writer is handed to Current before flushBuffer commits the status and headers,
            // so errors raised while writing the body can only be printed into the output. A
            // PalioException is printed only if canPrint allows it, and a SocketException from a
            // departed client is ignored. The writer is closed in every case.
            try {
                current.setWriter(out);
            	response.flushBuffer();
                page.writeBody();
                out.flush();
            } catch (PalioException e) {
                if(e.canPrint()) {
                    ErrorFormatter.printStackTrace(out, e);
                }
            } catch (SocketException ignored) {
            	// do nothing
            } catch (Throwable e) {
                ErrorFormatter.printStackTrace(out, e);
            } finally {
            	try {
            		out.close();
            	} catch(Exception ignored) {
            		// do nothing
            	}
            }
        } else { // binary page
            // prepare the response
        	ServletOutputStream outBin = response.getOutputStream();
            // Binary pages set a content type only when the page has one. A failure while writing
            // appends the stack trace to the same byte stream, and the stream is closed in every
            // case.
            try {
            	String mimeType = page.getMimeType();
            	if(mimeType != null) {
            		response.setContentType(mimeType);
            	}           	
                page.writeHeader();
                current.setOutputStream(outBin);
            	response.flushBuffer();
                page.writeBody();
                outBin.flush();
            } catch (SocketException ignored) {
            	// do nothing
            } catch (Throwable e) {
                e.printStackTrace(new PrintStream(outBin));
            } finally {
            	try {
            		outBin.close();
            	} catch(Exception ignored) {
            		// do nothing
            	}
            }
        }
    }
    
    /**
     * Passes every value of every request parameter, together with the page code, to
     * AttackDetection's SQL check (with the request URI) and XSS check (with the parameter name).
     * This method declares no checked exceptions, so only unchecked exceptions from these checks
     * reach service.
     */
    private static void detectSqlXssAttack(HttpServletRequest request, Instance instance, 
    		String queryURI, PPage page, PSession session) {
    	for(Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
    		String name = names.nextElement();
    		for(String value: request.getParameterValues(name)) {
    			AttackDetection.detectSqlInjection(value, queryURI, page.getCode(), instance, request, session);
    			AttackDetection.detectXssInjection(value, name, page.getCode(), instance, request, session);
    		}
    	}
    }
    
    /**
     * The request charset is set before any parameter is read, because the servlet container
     * applies it only to parameters not yet parsed. The host comes from the Host header with any
     * port removed, or else from the server name. Example: "shop:8080" gives signPos 4 and
     * queryHost "shop". When no instance name is given, it is resolved from that host.
     */
    protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding(PalioConfig.getCharset());
        boolean oldStyle = false;
        String instanceName = ValidParameterReader.getParameter(request, "_Instance"); 
        if (instanceName == null) {
            instanceName = ValidParameterReader.getParameter(request, "_I");
        } else oldStyle = true;
        String queryHost = request.getHeader("host");
        if (queryHost == null) queryHost = request.getServerName();
        String clientIP = request.getRemoteAddr();
        int signPos = queryHost.indexOf(':');
        if (signPos > 0) queryHost = queryHost.substring(0, signPos);
        if (instanceName == null || instanceName.isEmpty())
            instanceName = PalioServer.resolveInstanceName(queryHost);
        
		Thread.currentThread().setName("jPALIO - " + instanceName + " - html.run - " + clientIP);
        
        Instance instance = PalioServer.getInstance(instanceName);
        if (instance != null) {
            // Three outcomes follow: serve the request for a running and enabled instance, answer
            // 301 for a wrong server name, or answer 503 while the instance is not yet running.
            if (instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING)) {
                if (instance.isEnabled(request.getServerName())) {
                    try {
                        instance.reserveCapacity();
                        // Plain requests to an instance that runs secure get a 301 to the same
                        // host, URI and query over https. The finally block still releases
                        // capacity after this return.
                        if (!request.isSecure() && instance.runSecure()) { // redirect to SSL
                             String query = request.getQueryString();
                             response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
                             response.setHeader("Location", new StringBuilder(128).append("https://").append(queryHost).append(request.getRequestURI()).append(query != null ? "?" + query : "").toString());
                             return;
                        }
                        response.addHeader("jPALIO", Version.getSpecificationVersion());
                        response.addHeader("jPALIO_Instance", instanceName);
                        response.addHeader("jPALIO_Host", PalioServer.serverName);
                        buildResponse(request, response, instance, oldStyle, queryHost, clientIP);
                    } catch (PalioException pe) {
                        // A PalioException with a cause is shown with its stack trace and status
                        // code 0, so no status is set. Without a cause, its own code is used as
                        // the status. A NumberFormatException, for example from a non-numeric page
                        // ID, becomes a 404.
                        if (pe.getCause() != null) {
                            mainErrorFormat(response, 
                                    Messages.getLabel("Error.Name"), pe.getMessage(), 0, pe);
                        } else {
                            mainErrorFormat(response, pe.getMessage(), pe.getCode());
                        }
                    } catch (NumberFormatException ex) {
                        mainErrorFormat(response, 
                                Messages.getLabel("Error.PageIDFormat"), 
                                HttpServletResponse.SC_NOT_FOUND);
                    } catch (SocketException ignored) {
                        // request closed, nothing todo
                    } catch (Throwable ex) {
                        mainErrorFormat(response, 
                                Messages.getLabel("Error.Name"), ex.getMessage(), 
                                HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
                    } finally {
                        instance.clearThreadResources();
                        instance.releaseCapacity();
                    }
                } else {// connection via wrong name
                    // When isEnabled rejects the server name, the client gets a 301 to the
                    // instance's default protocol and website.
                    response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
                    response.setHeader("Location", new StringBuilder(128).append(instance.getDefaultProtokol()).append("://").append(instance.getWebsiteDefault()).toString());
                }
            } else {    // INSTANCE IS NOT STARTED
            	mainErrorFormat(response, Messages.getLabel("Error.InstanceStarting"), HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            }
        } else {// UNKNOWN INSTANCE
            // The instance name comes from the request, so it is escaped before it is placed in
            // the HTML error page.
            mainErrorFormat(response, Messages.getLabel("Error.NoInstance") + escapeHtml(instanceName), HttpServletResponse.SC_BAD_REQUEST);
        }
        Thread.currentThread().setName("Empty-html.run");
    }
    
    /**
     * Replaces the five HTML-special characters with entities and returns null for null. Example:
     * "a<b&c" becomes "a&lt;b&amp;c".
     */
    private static String escapeHtml(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Applies the same three conditions service checks in turn and returns false for a null
     * instance.
     */
    static boolean instanceEnabled(Instance instance, HttpServletRequest request) throws IOException {
        return (instance != null) && instance.isStateMinimumAt(InstanceLifeCycleState.RUNNING) && instance.isEnabled(request.getServerName());
    }

    /**
     * Logs the throwable if there is one and sets the status only when errorCode is nonzero. It
     * then writes an HTML page with the title, an optional logo, the message and the stack trace,
     * and closes the writer. Title and message are written exactly as passed, so callers must
     * escape any text taken from the request, as service does for the instance name.
     */
    static final void mainErrorFormat(
            HttpServletResponse response, String title, String message, int errorCode, Throwable ex
            ) throws IOException {
        if (ex != null) Logger.error("html.run error", ex);
        if (errorCode != 0) response.setStatus(errorCode);
        response.setContentType("text/html; charset=" + PalioConfig.getCharset());
        //		jPALIO label
        String logoURL = Page.jPalioLogo(Constants.LONG_TWO);
        // output
        PrintWriter out = response.getWriter();
        out.print("<html><head><title>");
        out.print(title);
        out.print("</title></head><body><center>");
        out.print("<table><tr>");
        if (logoURL != null) out.print("<td><img src=" + logoURL + " border=0></td>");
        out.print("<td style='font-family:Verdana, Arial CE, Arial;font-size: 11px;font-weight:bold;'>");
        out.print(message);
        out.print("</td></tr></table></center><br>");
        if (ex != null) ErrorFormatter.printStackTrace(out, ex);
        out.println("</body></html>");
        out.flush();
        out.close();
    }

    /**
     * Shortcut that uses the Error.Name label as the title and writes no stack trace.
     */
    static final void mainErrorFormat(HttpServletResponse response, String message, int errorCode)
            throws IOException {
        mainErrorFormat(response, Messages.getLabel("Error.Name"), message, errorCode, null);
    }

    /**
     * Same as the shortcut above, with the status fixed at 404.
     */
    static final void mainErrorFormatNotFound(HttpServletResponse response, String message)
            throws IOException {
        mainErrorFormat(response, Messages.getLabel("Error.Name"), message, HttpServletResponse.SC_NOT_FOUND, null);
    }
    
    /**
     * encodeURL lets the container add its session ID when URL rewriting is in use. Instances set
     * to isRedirectHTML get a page with an immediate meta refresh; all others get a standard
     * sendRedirect.
     */
    private void redirect(Instance instance, HttpServletResponse response, String title, String URL) throws IOException {
        String encodedURL = response.encodeURL(URL);
        if (instance.isRedirectHTML()) {
            response.setContentType("text/html; charset=" + PalioConfig.getCharset());
            PrintWriter out = response.getWriter();
            out.print("<html><head>");
            if (title != null) {
                out.print("<title>");
                out.print(title);
                out.print("</title>");
            }
            out.print("<meta http-equiv=\"refresh\" content=\"0; url=");
            out.print(encodedURL);
            out.print("\"/></head></html>");
            out.close();
        } else {
            response.sendRedirect(encodedURL);
        }  
    }
    
}
