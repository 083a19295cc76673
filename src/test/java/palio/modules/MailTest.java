/*
 * Starts one GreenMail server on free loopback ports for SMTP, SMTPS and POP3S, then boots the
 * demo instance twice. The first boot has a mail module aimed at the plain SMTP port. The second
 * boot adds exception mailing through the global module over SMTPS. Each test renders a page or
 * Groovy script on that running server, then inspects what GreenMail received. It uses to() to
 * fetch a recipient's messages and bytes() to read an attachment. The static mail server, web
 * server and saved SSL context are shared by every test, and stop() puts all three back.
 */
package palio.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import palio.WebappServer;

/**
 * The mail jobs against GreenMail on loopback: the email module (SMTP, POP3S), the mail module, the
 * newsletter sender and the error mails of Logger (SMTPS).
 */
public class MailTest {

    static GreenMail mail;
    static WebappServer server;
    /**
     * Holds the JVM default SSL context from before start() replaces it, so stop() can restore it;
     * setDefault is JVM-wide and would otherwise outlive this class.
     */
    static SSLContext jdkDefault;

    @BeforeClass
    public static void start() throws Exception {
        // dynamicPort() lets each port be picked at start, so every test reads the real port back
        // through getSmtp(), getSmtps() or getPop3s() instead of a fixed number.
        mail = new GreenMail(new ServerSetup[] {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort(),
                ServerSetupTest.POP3S.dynamicPort()});
        mail.start();
        // Arguments are address, login and password: the email module logs in as u1/p1, while the
        // error account's login is the whole address, matching __mailExceptionsLogin below.
        mail.setUser("u1@test.org", "u1", "p1");
        mail.setUser("errors@test.org", "errors@test.org", "pw");
        // the SMTPS and POP3S servers have a self-signed certificate
        jdkDefault = SSLContext.getDefault();
        // A TLS context whose trust manager accepts any certificate chain, installed as the JVM
        // default so the instance's SMTPS and POP3S clients can connect to GreenMail.
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        SSLContext.setDefault(trustAll);

        // Empties the database before the first start so that start creates the tables afresh.
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // Appends a mail module pointing at GreenMail's plain SMTP port just before the closing
        // tag of the demo instance XML.
        xml = xml.replace("</instance>", "<module name=\"mail\"><param name=\"smtp_host\" value=\"127.0.0.1\"/>"
                + "<param name=\"smtp_port\" value=\"" + mail.getSmtp().getPort() + "\"/></module></instance>");
        server.addInstance("demo", xml);
        // the first start makes the tables (and logs errors on the way), the second mails its errors
        server.start();
        server.waitForDemo();
        server.stop();
        server.addInstance("demo", xml.replace("</instance>", "<exceptions mail=\"true\"/><module name=\"global\">"
                + "<param name=\"parameters\" value=\"__mailExceptionsHost=127.0.0.1&#10;__mailExceptionsPort="
                + mail.getSmtps().getPort() + "&#10;__mailExceptionsLogin=errors@test.org&#10;__mailExceptionsPassword=pw"
                + "&#10;__mailExceptionsTo=support@test.org\"/></module></instance>"));
        server.start();
        server.waitForDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        mail.stop();
        SSLContext.setDefault(jdkDefault);
    }

    /**
     * Returns element 1 of the array that server.get yields, cast to String, which the tests treat
     * as the page body.
     */
    static String get(String path) throws IOException {
        return (String) server.get(path)[1];
    }

    /** The messages in the mailbox of an address. */
    static List<MimeMessage> to(String address) {
        // The list is empty until something has arrived for the address, which the error-mail test
        // relies on while polling.
        return Arrays.asList(mail.getReceivedMessagesForDomain(address));
    }

    /**
     * Reads the part's decoded stream one byte at a time until -1, keeping the whole content in
     * memory.
     */
    static byte[] bytes(Part part) throws Exception {
        InputStream in = part.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void emailModuleSendsOverSmtpWithAuthentication() throws Exception {
        // Sends through the email module with login u1/p1 to u2; the byte table [72, 105] becomes
        // the a.txt attachment, and the SMTP port is the last argument.
        String html = get(WebappServer.page("$email.sendMessage(\"127.0.0.1\", \"u1\", \"p1\", \"Ann <u1@test.org>\", [\"u2@test.org\"], null, null, "
                + "\"Greetings\", \"hello\", \"UTF-8\", \"plain\", [\"a.txt\", $util.toByteTable([72, 105]), \"text/plain\"], "
                + mail.getSmtp().getPort() + ")sent"));
        assertTrue(html, html.endsWith("sent"));
        MimeMessage m = to("u2@test.org").get(0);
        assertEquals("Greetings", m.getSubject());
        // The attachment makes the content a Multipart: body part 0 carries the text, and body
        // part 1 carries the file.
        Multipart parts = (Multipart) m.getContent();
        assertEquals("hello", parts.getBodyPart(0).getContent());
        assertEquals("a.txt", parts.getBodyPart(1).getFileName());
    }

    @Test
    public void emailModuleReadsListsAndFlagsAPop3sMailbox() throws Exception {
        // Mail is delivered straight into u3's store, with no SMTP, so the POP3S read has exactly
        // two messages in a known order.
        GreenMailUser user = mail.setUser("u3@test.org", "u3", "p3");
        user.deliver(GreenMailUtil.newMimeMessage("From: x@test.org\r\nSubject: first\r\n\r\none"));
        user.deliver(GreenMailUtil.newMimeMessage("From: x@test.org\r\nSubject: second\r\n\r\ntwo"));
        // Opens the mailbox over POP3S and prints the count, each subject in brackets, and the
        // text of message 2. It then flags message 1 as DELETED and prints both flags before
        // closing.
        String html = get(WebappServer.page("$email.openMailBox(\"127.0.0.1\", \"u3\", \"p3\", \"pop3s\", \"INBOX\", "
                + mail.getPop3s().getPort() + ", true)"
                + "$email.getMessageCount():$email.listAllMessages(\"m\", {[$util.get(m, \"subject\")]})"
                + ":$util.get(email.getMessage(2), \"content_text\")"
                + ":$email.flagMessage(1, \"DELETED\", true)$email.getFlag(1, \"DELETED\")$email.getFlag(2, \"DELETED\")"
                + "$email.closeMailBox()"));
        // Worked result: count 2, subjects [first][second], body "two" with its line end, then
        // true for message 1 and false for message 2.
        assertTrue(html, html.endsWith("2:[first][second]:two\r\n:truefalse"));
        // closing expunged the flagged message
        html = get(WebappServer.page("$email.openMailBox(\"127.0.0.1\", \"u3\", \"p3\", \"pop3s\", \"INBOX\", "
                + mail.getPop3s().getPort() + ", true)$util.get(email.getMessage(1), \"subject\")$email.closeMailBox()"));
        assertTrue(html, html.endsWith("second"));
    }

    @Test
    public void mailModuleSendsAComposedMessageWithAnAttachment() throws Exception {
        // Builds a message step by step (from, to, cc, subject, plain body, 4-byte attachment) and
        // then sends it.
        String html = get(WebappServer.page("$mail.createMessage()$mail.setFrom(\"a@test.org\")$mail.addRecipient(\"to\", \"u4@test.org\")"
                + "$mail.addRecipient(\"cc\", \"u5@test.org\")$mail.setSubject(\"composed\")$mail.setMessageContent(\"body text\", \"plain\")"
                + "$mail.addAttachment($util.toByteTable([1, 2, 3, 4]), \"d.bin\", \"application/octet-stream\")$mail.send()sent"));
        assertTrue(html, html.endsWith("sent"));
        MimeMessage m = to("u4@test.org").get(0);
        // getHeader with "," joins every Cc value into one string, so a single cc recipient
        // compares as the bare address.
        assertEquals("u5@test.org", m.getHeader("Cc", ","));
        Multipart parts = (Multipart) m.getContent();
        assertEquals("body text", parts.getBodyPart(0).getContent());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, bytes(parts.getBodyPart(1)));
    }

    @Test
    public void mailModuleSendMessageKeepsTheWholeAttachmentAndRejectsBadAddresses() throws Exception {
        // these overloads take the SMTP port of the JVM's mail properties
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        try {
            // a mailbox count first makes a mail session (with no host and its own login); it fails, and says so
            String html = get(WebappServer.page("$try({$mail.getMessageCount(\"u1\", \"p1\", \"127.0.0.1\", \"none\")}, {failed:})"
                    + "$try({$mail.receiveMsgsHeaders(\"u1\", \"p1\", \"127.0.0.1\", \"none\", 1, 1)}, {failed:})"
                    + "$mail.sendMessage(\"a@test.org\", \"u6@test.org\", \"one-shot\", \"text\", \"d.bin\", "
                    + "$util.toByteTable([1, 2, 3, 4, 5]), \"application/octet-stream\")"
                    + ":$mail.sendMessage(\"u1\", \"p1\", \"a@test.org\", \"u7@test.org\", \"authenticated\", \"text\")"
                    + ":$mail.sendMessage(\"a@test.org\", \"u8@test.org\", \"plain after a login\", \"text\")"
                    + ":$mail.sendMessage(\"a@test.org\", \"not an address\", \"x\", \"x\")"
                    + ":$mail.validateEmail(\"u9+news@test.museum\")"));
            // Expected: the two mailbox calls print "failed:", the three sends print 0, the
            // malformed address prints 2, and the address check prints true.
            assertTrue(html, html.endsWith("failed:failed:0:0:0:2:true"));
            Multipart parts = (Multipart) to("u6@test.org").get(0).getContent();
            // All five attachment bytes must come back, not a truncated copy.
            assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, bytes(parts.getBodyPart(1)));
            assertEquals("authenticated", to("u7@test.org").get(0).getSubject());
            // the login send left no authentication in the JVM's properties
            assertEquals("plain after a login", to("u8@test.org").get(0).getSubject());
        } finally {
            // Clears mail.smtp.host as well as the port set above, so neither stays in the
            // JVM-wide properties for later tests.
            System.clearProperty("mail.smtp.port");
            System.clearProperty("mail.smtp.host");
        }
    }

    @Test
    public void errorsOfAPageAreMailedOverSmtpsToTheConfiguredAddress() throws Exception {
        get(WebappServer.page("$java.lang.Long.parseLong(\"not a number\")"));
        // Polls for up to 10 seconds in 100 ms steps, which allows for the error mail arriving
        // after the page has returned.
        long until = System.currentTimeMillis() + 10000;
        while (to("support@test.org").isEmpty() && System.currentTimeMillis() < until)
            Thread.sleep(100);
        MimeMessage m = to("support@test.org").get(0);
        // The subject and the body are read from the mail; the body must carry the parse failure's
        // input text.
        assertTrue(m.getSubject(), m.getSubject().startsWith("Error: "));
        assertTrue(GreenMailUtil.getBody(m), GreenMailUtil.getBody(m).contains("not a number"));
    }

    @Test
    public void newsletterIsSentToTheActiveSubscribersOfItsGroups() throws Exception {
        // nothing in the tree makes the newsletter tables: the columns the sender uses
        for (String table : new String[] {"NL_GROUPS (ID bigint, STATUS char(1))",
                "NL_SUBSCRIBERS (ID bigint, STATUS char(1), CONTENT_FORMAT char(1), EMAIL_ADDRESS varchar(256))",
                "NL_SUBSCRIBER_GROUPS (SUBSCRIBER_ID bigint, GROUP_ID bigint)", "NL_MESSAGES (ID bigint, STATUS char(1), SENT_DATE timestamp)",
                "NL_MESSAGE_GROUPS (MESSAGE_ID bigint, GROUP_ID bigint)", "NL_MESSAGE_LOG (ID bigint, SUBSCRIBER_ID bigint, MESSAGE_ID bigint, "
                + "STATUS char(1), CREATED_DATE timestamp, SENT_DATE timestamp, MESSAGE varchar(1024))"})
            WebappServer.sql("create table " + table);
        // Seeds the sequence row for NL_MESSAGE_LOG_S that the sender reads its log ids from.
        WebappServer.sql("insert into P_SEQUENCES (NAME, VALUE) values ('NL_MESSAGE_LOG_S', 1)");
        WebappServer.sql("insert into NL_GROUPS values (1, 'A')");
        // Subscribers 1 and 2 have status 'A', with formats 'H' and 'T'. Subscriber 3 has 'B', and
        // the asserts below expect it to get nothing.
        WebappServer.sql("insert into NL_SUBSCRIBERS values (1, 'A', 'H', 'n1@test.org'), (2, 'A', 'T', 'n2@test.org'), (3, 'B', 'T', 'n3@test.org')");
        WebappServer.sql("insert into NL_SUBSCRIBER_GROUPS values (1, 1), (2, 1), (3, 1)");
        // Message 1 starts with status 'N' and no SENT_DATE, linked to group 1 on the next insert.
        WebappServer.sql("insert into NL_MESSAGES (ID, STATUS) values (1, 'N')");
        WebappServer.sql("insert into NL_MESSAGE_GROUPS values (1, 1)");
        // Builds and runs the MessageSender inside a Groovy page for message 1, with the SMTP port
        // as a long and a '<b>news</b>' HTML body beside the 'news' text body.
        String html = get(NetTest.groovy(server, "def instance = palio.Groovy.instance()\n"
                + "new palio.modules.newsletter.MessageSender(instance, instance.getPalioConnector(), 1L, '127.0.0.1', "
                + mail.getSmtp().getPort() + "L, null, null, 'news@test.org', 'News', '<b>news</b>', 'news', 'UTF-8', false, [:], null).run()\n"
                + "print 'done'"));
        assertTrue(html, html.endsWith("done"));
        assertTrue(((Multipart) to("n1@test.org").get(0).getContent()).getBodyPart(0).getContentType().startsWith("text/html"));
        assertEquals("news", ((Multipart) to("n2@test.org").get(0).getContent()).getBodyPart(0).getContent());
        assertEquals(0, to("n3@test.org").size());
        // After the run, the message row is 'F' and there is one 'F' log row for each of the two
        // active subscribers.
        assertEquals("F", WebappServer.query("select STATUS from NL_MESSAGES"));
        assertEquals(2L, WebappServer.query("select count(*) from NL_MESSAGE_LOG where STATUS = 'F'"));
    }
}
