/*
 * Tests the user, session and usersecurity modules against a server whose demo.xml on disk is
 * rewritten to add usersecurity, with its rules read from an object. start creates one user, role,
 * privilege and region and keeps their ids for all tests. Each test client has its own cookie jar:
 * send writes the jar into the Cookie header and updates it from Set-Cookie, so a jar acts as one
 * browser session. run asserts status 200 and returns the body, and login goes through the login
 * URL that page code gives. Tests change the shared user, so a lock is undone in finally.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The user, session and usersecurity modules, called from pages of the demo instance by clients
 * that keep the session cookies.
 */
public class UserTest {

    private static WebappServer server;
    /**
     * Ids of the user "alice", the role "editor", the privilege "pages.edit" and the region
     * "north", as the pages printed them.
     */
    private static String userId, roleId, privId, regionId;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // The file is deleted and then written again with the module element added before the
        // closing instance tag.
        demo.delete();
        Files.write(demo.toPath(), xml.replace("</instance>",
                "<module name=\"usersecurity\"><param name=\"source\" value=\"xmlObject\"/></module></instance>")
                .getBytes(StandardCharsets.UTF_8));
        server.start();
        server.waitForDemo();
        // One page prints the four new ids separated by '|', in the order user, role, privilege,
        // region.
        String[] ids = run(new LinkedHashMap<String, String>(), "$user.addUser(\"alice\", \"secret\")|$user.createRole(\"editor\", \"Editor\", null)"
                + "|$user.createPriv(\"pages.edit\", null)|$user.createRegion(\"north\", \"North\", null)").split("\\|");
        userId = ids[0];
        roleId = ids[1];
        privId = ids[2];
        regionId = ids[3];
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Status, body and Location header of a request (a POST when a form is given) that sends the
     * cookies of the jar and keeps those the answer sets, in the order of its headers.
     */
    private static Object[] send(Map<String, String> jar, String path, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        // Redirects are not followed, so the 302 of a login or of a protected page is seen.
        c.setInstanceFollowRedirects(false);
        StringBuilder cookies = new StringBuilder();
        // The jar is sent as name=value pairs joined by "; ", in its insertion order.
        for (Map.Entry<String, String> cookie : jar.entrySet())
            cookies.append(cookies.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
        if (cookies.length() > 0)
            c.setRequestProperty("Cookie", cookies.toString());
        // The form is taken as name, value pairs at even and odd indices; only the values are
        // URL-encoded. Writing the body makes the request a POST.
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2)
                body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            c.setDoOutput(true);
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request; the header loop must come after it.
        int status = c.getResponseCode();
        // Header index 0 is the status line, which has no key, so the loop starts at 1 and ends at
        // the first null key.
        for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i))) {
                String cookie = c.getHeaderField(i);
                // Only the part before the first ';' is kept: "SID=abc; Path=/" stores SID with
                // value abc. A cookie sent with Max-Age=0 is dropped from the jar.
                String pair = cookie.split(";")[0];
                if (cookie.contains("Max-Age=0"))
                    jar.remove(pair.substring(0, pair.indexOf('=')));
                else
                    jar.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // An error answer has its body on the error stream, which can be null, so the body is then
        // empty.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0;)
                body.write(buffer, 0, n);
        }
        // Location is null when the answer has none.
        return new Object[] {status, body.toString("UTF-8").trim(), c.getHeaderField("Location")};
    }

    private static String run(Map<String, String> jar, String body) throws Exception {
        Object[] page = send(jar, WebappServer.page(body));
        // The body is the assertion message, so a failing page shows its own output.
        assertEquals(page[1].toString(), 200, page[0]);
        return (String) page[1];
    }

    private static String run(String body) throws Exception {
        // A fresh jar means the page runs without any session.
        return run(new LinkedHashMap<String, String>(), body);
    }

    private static long id(String url) {
        return Long.parseLong(url.substring(url.lastIndexOf('=') + 1));
    }

    /** Logs the user in through the login URL page code gives for a protected page; returns that page. */
    private static String login(Map<String, String> jar, String login, String password) throws Exception {
        // Each call makes a new protected page, which shows the logged user's name.
        String guarded = WebappServer.page("<p>for $session.getUserName()</p>");
        WebappServer.sql("update P_PAGES set IS_PROTECTED = 'Y' where ID = ?", id(guarded));
        // The login URL comes back HTML-escaped and under /palio/, so it is made relative the same
        // way as in the other tests.
        String url = run(jar, "$page.login(" + id(guarded) + ")").replace("&amp;", "&").replaceFirst("^/palio/", "");
        Object[] answer = send(jar, url, "_UserName", login, "_Password", password);
        // The login answer is 302 for a right and a wrong password alike, so callers check the
        // outcome by fetching the protected page.
        assertEquals(302, answer[0]);
        return guarded;
    }

    @Test
    public void usersRolesPrivilegesAndRegions() throws Exception {
        String has = "$user.hasRole(" + userId + ", " + roleId + ", " + regionId + ") $user.hasPriv(" + userId + ", " + privId + ", " + regionId + ")";
        run("$user.addPrivToRole(" + roleId + ", " + privId + ")");
        // The privilege is on the role, but the user does not hold the role yet, so both checks
        // are false.
        assertEquals("false false", run(has));
        run("$user.addRole(" + userId + ", \"editor\", " + regionId + ")");
        // Adding the role by its code in the region gives both the role and its privilege, and the
        // user and region lookups print the names set in start.
        assertEquals("true true|[editor]|[pages.edit]|" + userId + " alice|north " + regionId,
                run(has + "|$user.userRoles(" + userId + ")|$user.userPrivs(" + userId + ")"
                        + "|$for(\"u\", user.getUsersWithPrivInRegion(" + privId + ", " + regionId + "), {$u[0] $u[1]})"
                        + "|$user.getRegion(" + regionId + ") $user.getRegion(\"north\")"));

        // a privilege of a child role counts only with the roles hierarchy
        String child = run("$user.createRole(\"reviewer\", \"Reviewer\", null, " + roleId + ")");
        String review = run("$user.createPriv(\"pages.review\", null)");
        run("$user.addPrivToRole(" + child + ", " + review + ")");
        // The four-argument check ignores the child role's privilege, and the form with true,
        // false counts it.
        assertEquals("false true", run("$user.hasPriv(" + userId + ", " + review + ", " + regionId + ") $user.hasPriv(" + userId + ", "
                + review + ", " + regionId + ", true, false)"));

        // the privileges of a role follow it at once
        run("$user.remPrivFromRole(" + roleId + ", " + privId + ")");
        // Taking the privilege from the role removes it from the user at once, while the role
        // stays.
        assertEquals("true false", run(has));
        run("$user.addPrivToRole(" + roleId + ", " + privId + ")$user.removeRole(" + userId + ", " + roleId + ", " + regionId + ")");
        assertEquals("false false", run(has));
        run("$user.addRole(" + userId + ", " + roleId + ", " + regionId + ")");

        // Locking shows status L and unlocking shows N.
        assertEquals("L N", run("$user.lockUser(" + userId + ")$user.getStatus(" + userId + ") $user.unlockUser(" + userId + ")$user.getStatus(" + userId + ")"));
    }

    @Test
    public void loginAndLogoutThroughThePageUrls() throws Exception {
        Map<String, String> jar = new LinkedHashMap<String, String>();
        String guarded = login(jar, "alice", "wrong");
        // After the wrong password the jar holds no login, so the protected page still redirects.
        assertEquals(302, send(jar, guarded)[0]);
        assertEquals("1", run("$user.getFailedLogins(" + userId + ")"));

        login(jar, "alice", "secret");
        assertEquals("<p>for alice</p>", send(jar, guarded)[1]);
        // After a right login the failed-login sequence is back to 0.
        assertEquals("0", run("$user.getFailedLoginsSequence(" + userId + ")"));
        // the instance counts the logged sessions, not its limit
        String[] sessions = ((String) send(jar, NetTest.groovy(server, "def i = palio.Groovy.instance(); print i.getCurrentSessions() + ' ' + i.getMaxSessions()"))[1]).split(" ");
        assertTrue(sessions[0], Integer.parseInt(sessions[0]) >= 1 && Integer.parseInt(sessions[0]) < Integer.parseInt(sessions[1]));

        // The logout URL is fetched with the same jar, after which the protected page redirects
        // again.
        String logout = run(jar, "$page.logout(" + id(guarded) + ")").replace("&amp;", "&").replaceFirst("^/palio/", "");
        send(jar, logout);
        assertEquals(302, send(jar, guarded)[0]);

        run("$user.lockUser(" + userId + ")");
        try {
            login(jar, "alice", "secret");
            // A locked user with the right password is still not logged in.
            assertEquals(302, send(jar, guarded)[0]);
        } finally {
            run("$user.unlockUser(" + userId + ")");
        }

        // a wrong password past the limit locks the user at once, so the right one is refused
        String tries = NetTest.groovy(server, "def u = palio.Groovy.instance().getUser(" + userId + "L); try { u.login('wrong', '127.0.0.1', null, null, null, 0L, null) } catch (e) { }; "
                + "try { u.login('secret', '127.0.0.1', null, null, null, 0L, null); print 'logged in' } catch (e) { print e.message }");
        try {
            // The first wrong try passes the limit, so the second login, with the right password,
            // fails with the message "Locked".
            assertEquals("Locked", send(jar, tries)[1]);
        } finally {
            run("$user.unlockUser(" + userId + ")");
        }
    }

    @Test
    public void passwordsAreChangedCheckedAndMade() throws Exception {
        String bob = run("$user.addUser(\"bob\", \"first\")");
        Map<String, String> jar = new LinkedHashMap<String, String>();
        // Without a logged session the change answers 3.
        assertEquals("3", run(jar, "$user.changePassword(\"first\", \"second\")"));
        String guarded = login(jar, "bob", "first");
        // A wrong old password gives 1, a null new one 2, and a valid change 0.
        assertEquals("1|2|0", run(jar, "$user.changePassword(\"wrong\", \"second\")|$user.changePassword(\"first\", null)"
                + "|$user.changePassword(\"first\", \"second\")"));
        login(jar, "bob", "first");
        // The old password no longer logs bob in.
        assertEquals(302, send(jar, guarded)[0]);
        login(jar, "bob", "second");
        assertEquals("<p>for bob</p>", send(jar, guarded)[1]);

        // Changing the password by user id needs no session and no old password.
        run("$user.changePassword(" + bob + ", \"third\")");
        assertEquals("true false", run("$user.checkPassword(\"third\", user.hashPassword(\"third\")) $user.checkPassword(\"x\", user.hashPassword(\"third\"))"));
        // The generated password is 12 letters and digits.
        assertTrue(run("$user.createPassword(12)").matches("[0-9A-Za-z]{12}"));
    }

    @Test
    public void sessionParametersRegionsRolesAndEnd() throws Exception {
        Map<String, String> jar = new LinkedHashMap<String, String>();
        login(jar, "alice", "secret");
        run("$user.createRole(\"visitor\", \"Visitor\", null)");
        // Sets a session parameter, the region and a role, all in the session of this jar.
        run(jar, "$session.setParam(\"cart\", \"3 items\")$session.setRegion(" + regionId + ")$session.addRole(\"visitor\", " + regionId + ")");
        // A role added to the session counts for the session only; the user's own roles are
        // unchanged.
        assertEquals("alice|3 items|north|true|false", run(jar, "$session.getUserName()|$session.getParam(\"cart\")|$session.getRegionName()"
                + "|$session.hasRole(\"visitor\", \"north\")|$user.hasRole(" + userId + ", \"visitor\", " + regionId + ")"));

        run(jar, "$session.killSession()");
        // After killSession the user name and the parameter both render empty.
        assertEquals("|", run(jar, "$session.getUserName()|$session.getParam(\"cart\")"));
    }

    @Test
    public void theOldestSessionOfAUserOfAnotherConnectorIsKilled() throws Exception {
        // A second connector on its own in-memory HSQLDB database gets the Palio tables and the
        // user carl.
        run("$admin.connectorAdd(\"usr2\", \"jdbc:hsqldb:mem:usr2\", null, false)$admin.createPalioTables(\"usr2\", true, true, true, true, false)"
                + "$user.addUser(\"usr2\", \"carl\", \"pw\")");
        String login = WebappServer.page("");
        // The header makes a session for carl through the usr2 connector; each send below uses a
        // new jar, so each makes a separate session.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 1, 'login.carl', 'login', ?)",
                id(login) + 50000, "$session.setConnectorUser(\"usr2\")$session.setConnectorSession(\"usr2\")$session.createSession(\"carl\")");
        WebappServer.sql("update P_PAGES set P_OBJECT_ID_HEADER = ? where ID = ?", id(login) + 50000, id(login));
        send(new LinkedHashMap<String, String>(), login);
        send(new LinkedHashMap<String, String>(), login);

        String count = "$user.getSessionCount(\"usr2\", user.userID(\"usr2\", \"carl\"))";
        // Both sessions count for carl.
        assertEquals("2", run(count));
        // Killing the oldest session leaves one.
        run("$session.killOldestSession(\"usr2\", \"carl\")");
        assertEquals("1", run(count));
    }

    @Test
    public void passwordRulesComeFromAnObject() throws Exception {
        // Before the rules object exists, even the one-letter "a" passes.
        assertEquals("true", run("$usersecurity.testRolePassword(\"a\", null)"));
        // The default rules ask for 8 characters, one digit and a password age of at most 30 days;
        // the editor role also needs a special character.
        run("$designer.addObject(1, 201, \"jpalio.configuration.usersecurity\", \"rules\", \"<passwordRules>"
                + "<default minLength='8' minDigits='1' maxAge='30'/><role id='" + roleId + "' minSpecial='1'/></passwordRules>\", null)"
                + "$usersecurity.reloadConfig()");
        // "Short1" has 6 characters, "Longer12" meets the default rules, and it has no special
        // character, so it fails for the role.
        assertEquals("false true false", run("$usersecurity.testRolePassword(\"Short1\", null) $usersecurity.testRolePassword(\"Longer12\", null)"
                + " $usersecurity.testRolePassword(\"Longer12\", " + roleId + ")"));
        String dora = run("$user.addUser(\"dora\", \"pw\")");
        run("$user.changePassword(" + dora + ", \"pw2\")");
        // A password generated for the role passes that role's rules; dora's password, changed
        // just now, is within 30 days, but it is too old when checked 31 days ahead.
        assertEquals("true|true false", run("$usersecurity.testRolePassword(usersecurity.generatePasswordForRole(" + roleId + "), " + roleId + ")"
                + "|$usersecurity.testUserPasswordAge(" + dora + ") $usersecurity.testUserPasswordAge(" + dora + ", time.addDays(time.now(), 31))"));

        // a change of the object reaches the module through the designer notice
        run("$designer.updateObjectContent(\"jpalio.configuration.usersecurity\", \"<passwordRules><default minLength='4'/></passwordRules>\")"
                + "$designer.notifyDesigner()");
        // After the update and the notice the minimum length is 4, so the four characters of
        // "Ab1d" pass.
        assertEquals("true", run("$usersecurity.testRolePassword(\"Ab1d\", null)"));
    }
}
