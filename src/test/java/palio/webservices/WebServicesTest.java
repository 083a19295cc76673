/*
 * Starts a server whose demo instance publishes the Echo class as a SOAP service guarded by a
 * UsernameToken and the ws.call priv. It seeds one user who holds that priv and one who does not,
 * then checks the WSDL, answers and faults over HTTP. The setup edits demo.xml before
 * server.start(), and all tests share that server. call() builds each SOAP request by hand and
 * returns status and body, so faults are read as data and not thrown.
 */
package palio.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * SOAP web services of an instance: the demo instance's webServices/service, published at
 * /services/demo/EchoService behind a UsernameToken checked against the instance's users and privs.
 */
public class WebServicesTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // The security/in params ask for a UsernameToken and the ws.call priv.
        // anInstanceStartedLaterPublishesItsServices cuts this XML at <security> to get an
        // unguarded copy.
        Files.write(demo.toPath(), xml.replace("</instance>",
                "<webServices><service class=\"palio.webservices.Echo\"><security><in>"
                + "<param name=\"action\" value=\"UsernameToken\"/><param name=\"privs\" value=\"ws.call\"/>"
                + "</in></security></service></webServices></instance>").getBytes(StandardCharsets.UTF_8));
        server.start();
        server.waitForDemo();
        byte[] secret = MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8));
        // Passwords are stored as MD5 digests of secret. Only wsuser gets ws.call, through role ws
        // in region all, while plain holds no role.
        WebappServer.sql("insert into P_USERS (ID, STATUS, LOGIN, PASSWORD) values (301, 'N', 'wsuser', ?)", secret);
        WebappServer.sql("insert into P_USERS (ID, STATUS, LOGIN, PASSWORD) values (302, 'N', 'plain', ?)", secret);
        WebappServer.sql("insert into P_PRIVS (ID, P_TREE_TYPE_ID, CODE, NAME) values (31, 1, 'ws.call', 'ws.call')");
        WebappServer.sql("insert into P_ROLES (ID, NAME) values (31, 'ws')");
        WebappServer.sql("insert into P_REGIONS (ID, NAME) values (31, 'all')");
        WebappServer.sql("insert into P_PRIVS_ROLES (P_PRIV_ID, P_ROLE_ID) values (31, 31)");
        WebappServer.sql("insert into P_USERS_ROLES_REGIONS (P_USER_ID, P_REGION_ID, P_ROLE_ID) values (301, 31, 31)");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void serviceAnswersAnAuthorizedUser() throws Exception {
        Object[] wsdl = server.get("services/demo/EchoService?wsdl");
        assertEquals(200, wsdl[0]);
        assertTrue((String) wsdl[1], ((String) wsdl[1]).contains("name=\"EchoService\""));

        Object[] answer = call("wsuser", "secret");
        assertEquals(answer[1].toString(), 200, answer[0]);
        assertTrue((String) answer[1], ((String) answer[1]).contains("<return>echo hi</return>"));
        // A successful call records exactly one P_SESSIONS row for the authenticated user.
        assertEquals(1L, ((Number) WebappServer.query("select count(*) from P_SESSIONS where P_USER_ID = 301")).longValue());
    }

    @Test
    public void wrongPasswordOrMissingPrivIsAFault() throws Exception {
        Object[] wrong = call("wsuser", "nope");
        assertEquals(500, wrong[0]);
        assertTrue((String) wrong[1], ((String) wrong[1]).contains("Fault"));
        // plain authenticates but lacks ws.call, and nobody does not exist. Both fail with status
        // 500, the same as a wrong password.
        assertEquals(500, call("plain", "secret")[0]);
        assertEquals(500, call("nobody", "secret")[0]);
    }

    @Test
    public void anInstanceStartedLaterPublishesItsServices() throws Exception {
        String xml = new String(Files.readAllBytes(new File(server.getWebInf(), "instances/demo.xml").toPath()), StandardCharsets.UTF_8);
        // late gets demo's XML up to <security> with the closing tags added back, so its Echo
        // service has no security block.
        server.addInstance("late", xml.substring(0, xml.indexOf("<security>")) + "</service></webServices></instance>");
        // startInstancesForDirectory runs inside demo and picks up the new instance file.
        assertEquals(200, server.get(WebappServer.page("$import(palio.PalioServer)$PalioServer.startInstancesForDirectory()"))[0]);
        // Polls every 200 ms for up to 30 s until late answers html.run. The WSDL check runs after
        // the loop even if the wait ran out.
        for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until;) {
            if (server.get("html.run?_I=late")[0].equals(200))
                break;
            Thread.sleep(200);
        }
        Object[] wsdl = server.get("services/late/EchoService?wsdl");
        assertEquals(200, wsdl[0]);
    }

    private static Object[] call(String user, String password) throws Exception {
        // A SOAP 1.1 envelope whose header carries a WS-Security UsernameToken with the password
        // as plain text. The body calls echo with hi, using the namespace and the arg0 name that
        // JAX-WS derives for Echo by default.
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
                + "<wsse:Security soap:mustUnderstand=\"1\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<wsse:UsernameToken><wsse:Username>" + user + "</wsse:Username>"
                + "<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText\">"
                + password + "</wsse:Password></wsse:UsernameToken></wsse:Security></soap:Header>"
                + "<soap:Body><e:echo xmlns:e=\"http://webservices.palio/\"><arg0>hi</arg0></e:echo></soap:Body></soap:Envelope>";
        HttpURLConnection c = (HttpURLConnection) new URL(server.url("services/demo/EchoService")).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
        // An empty quoted SOAPAction header, as SOAP 1.1 over HTTP expects.
        c.setRequestProperty("SOAPAction", "\"\"");
        c.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        // HttpURLConnection throws from getInputStream on statuses of 400 and up, so faults
        // (status 500) are read from the error stream.
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies the body until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0;)
            body.write(buffer, 0, n);
        return new Object[] {status, body.toString("UTF-8")};
    }
}
