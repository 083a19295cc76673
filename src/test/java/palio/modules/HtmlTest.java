/*
 * Tests the html module through pages of a shared demo instance. It checks the form markup, the
 * validation script, and the field names that html.run and toDate read when the form is posted. It
 * logs in through the login fields and carries the session cookies into a later request. A single
 * page renders the widgets under letter labels, and each widget's markup is checked. Every
 * html.script or html.resource address found in the output is then fetched and must be served.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * Module html through pages of the demo instance: forms and their contracts with html.run and
 * HTML.toDate, the widgets, and the scripts and styles they link (served by html.script and
 * html.resource).
 */
public class HtmlTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * get returns the status then the body. A status other than 200 fails, with the body as the
     * message.
     */
    private static String get(String page) throws Exception {
        Object[] response = server.get(page);
        assertEquals(String.valueOf(response[1]), 200, response[0]);
        return (String) response[1];
    }

    /** Every html.script and html.resource address in the html answers 200 with a body. */
    private static int assertLinkedFilesServed(String html) throws Exception {
        // Addresses appear in attributes and in script or CSS text, so the capture stops at a
        // double quote, an apostrophe or a closing parenthesis. The &amp; escaping is undone
        // before each request.
        Matcher m = Pattern.compile("/palio/(html\\.(?:script|resource)\\?[^\"')]+)").matcher(html);
        int count = 0;
        while (m.find()) {
            Object[] file = server.get(m.group(1).replace("&amp;", "&"));
            assertEquals(m.group(1), 200, file[0]);
            assertFalse(m.group(1), ((String) file[1]).isEmpty());
            count++;
        }
        // The number of files fetched, so callers can assert how many were linked.
        return count;
    }

    @Test
    public void formIsWrittenValidatedAndReadBackAndItsLoginFieldsLogIn() throws Exception {
        // The form holds a required text field, a date field with hours and minutes, the login and
        // password fields, and a submit button.
        String form = get(WebappServer.page("$html.createForm(\"f\", \"f\", \"x\", \"in\", \"btn\", {"
                + "$html.textField(\"name\", \"v\", 10, true, \"Name\")"
                + "$html.dateField(\"d\", null, true, \"When\", null, null, \"dd-MM-yyyy HH:mm\", null)"
                + "$html.loginField(\"\", 20, \"Login\")$html.passwordField(20, \"Password\")"
                + "$html.submitButton(\"ok\", \"OK\")}, {})"));
        // This hidden marker is what isFormSubmitted looks for in the request.
        assertTrue(form, form.contains("<input type=\"hidden\" name=\"_formSubmitted\" value=\"yes\">"));
        // The date field d is split into one input for each part. The login and password fields
        // are named _UserName and _Password.
        for (String field : new String[] {"d_day", "d_mon", "d_year", "d_hour", "d_minutes", "_UserName", "_Password"})
            assertTrue(field, form.contains("name=\"" + field + "\""));
        // Submitting calls the generated jsvForm1, which checks the required field with
        // jsvRequired.
        assertTrue(form, form.contains("onsubmit=\"return jsvForm1(this);\""));
        assertTrue(form, form.contains("jsvRequired(form, \"name\", errors, \"pole Name nie może być puste\")"));
        // Only one file is linked, the validation script.
        assertEquals(1, assertLinkedFilesServed(form));
        assertTrue(get("html.script?_Instance=demo&_fileName=validation.js").contains("function jsvRequired("));

        // what the form posts is read back by isFormSubmitted and toDate, with the hour of HH
        String read = WebappServer.page("$html.isFormSubmitted()|$toString($html.toDate(\"d\", \"dd-MM-yyyy HH:mm\"), \"yyyy-MM-dd HH:mm\")"
                + "|$toString($html.toDate(\"e\"), \"yyyy-MM-dd\")");
        // The posted parts of d include hour 13, which the HH pattern reads as 13:45. toDate with
        // only a name reads the day, month and year parts of e.
        Object[] posted = server.post(read, "_formSubmitted", "yes", "d_day", "05", "d_mon", "03", "d_year", "2024",
                "d_hour", "13", "d_minutes", "45", "e_day", "06", "e_mon", "04", "e_year", "2025");
        assertEquals("true|2024-03-05 13:45|2025-04-06", ((String) posted[1]).trim());
        // A request without the marker reports false.
        assertEquals("false", get(WebappServer.page("$html.isFormSubmitted()")).trim());

        // the names of the login fields are the ones html.run logs in with
        String login = WebappServer.page("user=$session.getUserName()");
        get(WebappServer.page("$user.addUser(\"jan\", \"secret\")"));
        // The page shows the session's user. A wrong password makes html.run redirect with
        // _Error=BadLogin in the address.
        assertTrue(String.valueOf(login(login, "bad")[0]).contains("_Error=BadLogin"));
        Object[] in = login(login, "secret");
        assertFalse(String.valueOf(in[0]).contains("BadLogin"));
        // A fresh request carrying the cookies from the good login shows user jan, so the session
        // travels in those cookies.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(login)).openConnection();
        c.setRequestProperty("Cookie", (String) in[1]);
        java.util.Scanner body = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        assertEquals("user=jan", body.next().trim());
    }

    /** Posts the login fields to html.run; the redirect address and the session cookies it sets. */
    private static Object[] login(String page, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(page)).openConnection();
        // Redirects are not followed, so the 302 and its headers can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // The body posts the two login fields together with _A=Login.
        c.getOutputStream().write(("_UserName=jan&_Password=" + URLEncoder.encode(password, "UTF-8") + "&_A=Login").getBytes("UTF-8"));
        assertEquals(302, c.getResponseCode());
        StringBuilder cookies = new StringBuilder();
        // Headers with Max-Age=0 delete a cookie and are skipped. From each remaining header only
        // the name=value part before the first ';' is kept, and the parts are joined by "; " in
        // the form a Cookie header takes.
        for (String header : c.getHeaderFields().get("Set-Cookie"))
            if (!header.contains("Max-Age=0"))
                cookies.append(cookies.length() > 0 ? "; " : "").append(header.substring(0, header.indexOf(';')));
        return new Object[] {c.getHeaderField("Location"), cookies.toString()};
    }

    @Test
    public void widgetsWriteTheirMarkupAndLinkFilesThatAreServed() throws Exception {
        // Each widget's output starts on its own line after a letter label, so the assertions can
        // anchor on "C:", "K:" and so on.
        String html = get(WebappServer.page("A:$html.dropList(\"s\", 2, [[1, \"one\"], [2, \"two\"]])\n"
                + "B:$html.multipleDropList(\"m\", [1, 3], [[1, \"one\"], [2, \"two\"], [3, \"x\"]], 3, true, \"M\")\n"
                + "C:$html.checkBoxes(\"c\", [2], [[1, \"one\"], [2, \"two\"]], \"{INPUT}{LABEL};\")\n"
                + "D:$html.radioButtons(\"r\", 1, [[1, \"one\"], [2, \"two\"]], \"{INPUT}{LABEL};\")\n"
                + "E:$html.sortTable(\"tb\", \"100%\", true, [[\"Name\", true, 1, null, null, \"T\"], [\"Qty\", false, 2, null, null, \"I\"]],"
                + " [[10, \"x<y\", 1], [11, \"z\", 2]])\n"
                + "F:$html.createTabs(0, {$html.addTab(\"T1\", \"u1\", true)$html.addTab(\"T2\", \"u2\", false)})\n"
                + "G:$html.simpleTree(\"n\", $java.util.Arrays.asList([[1, null, \"root\"], [2, 1, \"leaf\"]]), null, 16, {[$n[2]]})\n"
                + "H:$html.initMenu()$html.createMenuBar(\"mb\", 0, 0, {$html.addMenuBarItem(\"f\", \"File\", 80, true,"
                + " {$html.addMenuItem(\"Open\", \"u1\", true)$html.addMenuSeparator()})})$html.showMenuBar()\n"
                + "I:$html.initTooltips()$html.addTooltip(\"e1\", \"it's\")\n"
                + "J:$html.calendarInit(\"EN\")$html.calendarField(\"cal\", null, \"Cal\")\n"
                + "K:$html.textToHTML(\"a<b & \\\"c\\\"\n\", true)\n"
                + "L:$html.whiteList(\"<b onclick=\\\"x\\\">b</b><script>s</script>\", $util.createMap([\"b\"], [null]))\n"
                + "M:$html.blackList(\"<b>b</b><script>s</script><i style=\\\"a\\\">i</i>\", $util.createMap([\"script\", \"i\"], [null, \"style\"]))\n"
                + "N:$html.createUploadForm(\"u\", null, \"x\", null, null, {$html.uploadField(\"file\", true, \"File\")}, {})\n"
                + "O:$html.createSearchForm(\"s\", null, \"x\", null, null, {$html.textField(\"q\", null)}, {}, false)\n"));
        // The drop list marks the option with value 2 as selected.
        assertTrue(html, html.contains("<option value=\"2\" selected>two</option>"));
        assertTrue(html, html.contains("<select name=\"m\" multiple size=\"3\"><option value=\"1\" selected>one</option>\n"
                + "<option value=\"2\">two</option>\n<option value=\"3\" selected>x</option>"));
        // The "{INPUT}{LABEL};" template is repeated for each option. Only the value listed in the
        // second argument is checked.
        assertTrue(html, html.contains("C:<input type=\"checkbox\" name=\"c\" value=\"1\">one;<input type=\"checkbox\" name=\"c\" value=\"2\" checked>two;"));
        assertTrue(html, html.contains("D:<input type=\"radio\" name=\"r\" value=\"1\" checked>one;"));
        // The sortTable column definitions turn into a sortTable call for table tb.
        assertTrue(html, html.contains("return sortTable('tb',1,'L',1,'T'"));
        // Cell text is HTML-escaped, and the column typed "I" gets the numeric class.
        assertTrue(html, html.contains("<td class=\"sort\">x&lt;y</td>\n<td class=\"sort numeric\">1</td>"));
        // The tab added with true is selected, and the tab added with false is disabled.
        assertTrue(html, html.contains("<span class=\"tab tab-selected\">T1</span>\n<span class=\"tab tab-disabled\">T2</span>"));
        assertTrue(html, html.contains("<td>[root]</td>") && html.contains("<td>[leaf]</td>"));
        assertTrue(html, html.contains("window[\"f\"].addItem(\"Open\", \"u1\", true);") && html.contains("createMenuBar();"));
        // The apostrophe is escaped inside the JavaScript string.
        assertTrue(html, html.contains("addTooltip(\"e1\", \"it\\'s\", 0);"));
        assertTrue(html, html.contains("onclick=\"showCalendar('cal','cal','dd-MM-yyyy',null,true,'Bl');\""));
        // With true, textToHTML escapes <, & and double quotes and turns the newline into <BR>.
        assertTrue(html, html.contains("K:a&lt;b &amp; &quot;c&quot;<BR>"));
        // whiteList keeps only b, drops its onclick attribute and removes the script tags but
        // keeps their text.
        assertTrue(html, html.contains("L:<b>b</b>s\n"));
        // blackList removes the script tags but keeps their text, and strips only the style
        // attribute from i.
        assertTrue(html, html.contains("M:<b>b</b>s<i>i</i>\n"));
        // The upload form posts as multipart/form-data, and its required upload field is validated
        // like a text field.
        assertTrue(html, html.contains("<form name=\"u\" action=\"x\" method=\"post\" enctype=\"multipart/form-data\""));
        assertTrue(html, html.contains("jsvRequired(form, \"file\", errors, \"pole File nie może być puste\")"));
        // The search form refuses to submit when every field is empty. After these checks, at
        // least 12 linked scripts, styles and images must be served.
        assertTrue(html, html.contains("if (jsvIsEmpty(form)) {\n    alert(\"Nie wybrano żadnych kryteriów!\");\n    return false;"));
        // sorttable.js, date.js, menus, tooltips, calendar scripts and styles, tree and menu images
        assertTrue(html, assertLinkedFilesServed(html) >= 12);
    }
}
