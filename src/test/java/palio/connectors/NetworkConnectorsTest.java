/*
 * Starts an in-memory LDAP directory, a fake FTP server and a one-line TCP peer on loopback. It
 * then writes connectors that point at them into the demo instance file, along with a remote
 * connector that calls back into the same instance through a RemoteListener. Only after that does
 * the web app server start. The order in start matters: the file embeds the ports of the running
 * servers, and ConnEval and remote.obj are stored after the instance is up, so the final
 * clearObjects=ALL request is what makes the instance read them. Tests drive the connectors
 * through pages, using run for the ftp and net modules and groovy for the rest.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static palio.connectors.ConnectorPages.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import palio.WebappServer;

/**
 * The LDAP, FTP, TCP and remote connectors of the demo instance against servers of the test on
 * loopback, reached by page code (the ftp and net modules, Groovy through ConnEval).
 */
public class NetworkConnectorsTest {

    /**
     * Restarted by the last test, which stops and restarts its listener, so a connector's pooled
     * connection dies under it.
     */
    static InMemoryDirectoryServer ldap;
    static FakeFtpServer ftp;
    static ServerSocket tcp;
    /**
     * Lines the peer thread has read, one per accepted connection; written by that thread and read
     * by the test thread, hence a concurrent list.
     */
    static final List<String> received = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void start() throws Exception {
        // Every DN the tests pass to the connector is relative to this base, which is also the
        // path of the connector URL.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The ldap connector binds with these credentials; ldapbad sends a different password and
        // so gets an invalid-credentials error (result code 49).
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // With no schema, entries are not checked against object classes, so the Java object bound
        // in the LDAP test can carry attributes such as javaClassName.
        config.setSchema(null);
        // Bound to loopback on a port picked by freePort; the port stays fixed in the config, so
        // the restart in the last test listens on it again.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), freePort(), null));
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        // Alice has a mail attribute and Bob does not, and only Bob has sn Jones; the search tests
        // depend on both facts.
        ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: Smith", "mail: alice@example.com");
        ldap.add("dn: uid=bob,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: bob", "cn: Bob", "sn: Jones");
        ldap.startListening();

        ftp = new FakeFtpServer();
        // Port 0 lets the server pick a free port, which is read back with getServerControlPort
        // after start to build the FTP URL.
        ftp.setServerControlPort(0);
        // Login u/p with home /home; ftpbad uses password x and must fail to log in.
        ftp.addUserAccount(new UserAccount("u", "p", "/home"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/home"));
        ftp.setFileSystem(files);
        ftp.start();

        // Backlog of 50, bound to loopback only.
        tcp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // For each connection the peer reads one line, records it, answers "pong " plus the line,
        // and then closes the socket. The close is why the second net.read in the TCP test needs a
        // new connection.
        Thread peer = new Thread("tcp peer") {
            public void run() {
                try {
                    while (true) {
                        Socket s = tcp.accept();
                        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                        received.add(line);
                        s.getOutputStream().write(("pong " + line).getBytes(StandardCharsets.UTF_8));
                        s.close();
                    }
                } catch (Exception e) {
                    // closed with the test
                }
            }
        };
        // Daemon, so the blocked accept does not keep the JVM alive; closing tcp in stop also ends
        // the loop through the caught exception.
        peer.setDaemon(true);
        peer.start();

        // The port for the RemoteListener of the demo instance; both remote connectors point at
        // it, so remote calls go back into this same server.
        int remote = freePort();
        String ldapUrl = "ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=com";
        String ftpUrl = "ftp://127.0.0.1:" + ftp.getServerControlPort();
        String remoteUrl = "remote://127.0.0.1:" + remote + "/demo";
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // Pairs of connectors share a target and differ in one setting. ldap and ldapbad differ in
        // credentials; ftpa and ftpp differ in transfer mode, and ftpbad in password; tcp and tcpw
        // share the peer, while tcpnone uses a free port with no listener. The RemoteListener
        // allows only the text module and the object remote.obj.
        String more = "<connector name=\"ldap\" url=\"" + ldapUrl + "\"><param name=\"principal\" value=\"cn=admin\"/><param name=\"credentials\" value=\"secret\"/></connector>\n"
                + "<connector name=\"ldapbad\" url=\"" + ldapUrl + "\"><param name=\"principal\" value=\"cn=admin\"/><param name=\"credentials\" value=\"wrong\"/></connector>\n"
                + "<connector name=\"ftpa\" url=\"" + ftpUrl + "\"><param name=\"user\" value=\"u\"/><param name=\"password\" value=\"p\"/><param name=\"transferType\" value=\"ACTIVE\"/></connector>\n"
                + "<connector name=\"ftpp\" url=\"" + ftpUrl + "\"><param name=\"user\" value=\"u\"/><param name=\"password\" value=\"p\"/><param name=\"transferType\" value=\"PASSIVE\"/></connector>\n"
                + "<connector name=\"ftpbad\" url=\"" + ftpUrl + "\"><param name=\"user\" value=\"u\"/><param name=\"password\" value=\"x\"/></connector>\n"
                + "<connector name=\"tcpnone\" url=\"tcp://127.0.0.1:" + freePort() + "\"/>\n"
                + "<connector name=\"tcp\" url=\"tcp://127.0.0.1:" + tcp.getLocalPort() + "\"/>\n"
                + "<connector name=\"tcpw\" url=\"tcp://127.0.0.1:" + tcp.getLocalPort() + "\"/>\n"
                + "<connector name=\"remote\" url=\"" + remoteUrl + "\"><param name=\"user\" value=\"u\"/><param name=\"password\" value=\"p\"/><param name=\"timeout\" value=\"10\"/></connector>\n"
                + "<connector name=\"remotebad\" url=\"" + remoteUrl + "\"><param name=\"user\" value=\"u\"/><param name=\"password\" value=\"x\"/><param name=\"timeout\" value=\"10\"/></connector>\n"
                + "<listener name=\"remote\" class=\"palio.listeners.RemoteListener\" port=\"" + remote + "\" user=\"u\" password=\"p\" modules=\"text\" objects=\"remote.obj\"/>\n";
        // The instance file is read when the server starts, so the connectors and the listener
        // must be in it before start.
        addToDemo(more);
        server.start();
        waitFor("demo");
        addEval();
        // A page-code object (type 1) that returns its first argument; it is the one object the
        // listener lets remote callers run.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (901, 1, 1, 'remote.obj', 'remote', ?)", "$return(arg(0))");
        // Makes the running instance drop its cached objects so it sees ConnEval and remote.obj.
        server.get("html.info?_Instance=demo&clearObjects=ALL");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        ldap.shutDown(true);
        ftp.stop();
        tcp.close();
    }

    static String groovy(String code) throws Exception {
        return ConnectorPages.groovy(code, "");
    }

    @Test
    public void ldapSearchesBindsReadsAndModifiesEntries() throws Exception {
        String l = "def l = instance.getConnector('ldap'); ";
        // Search results are names relative to the base, such as uid=alice; they are sorted
        // because the directory returns them in no fixed order.
        assertEquals("uid=alice,uid=bob", groovy(l + "l.search('ou=people', '(objectClass=inetOrgPerson)', 2L, null, null).sort().join(',')"));
        // The second search form takes attribute/value pairs instead of a filter string, and here
        // it matches only Bob.
        assertEquals("uid=bob", groovy(l + "l.search('ou=people', [['sn', 'Jones'] as Object[]] as Object[]).join(',')"));
        // getAttributes yields [name, values] pairs, so the mail value prints as a list.
        assertEquals("mail=[alice@example.com]", groovy(l + "l.getAttributes('uid=alice,ou=people', ['mail'] as Object[]).collect { it[0] + '=' + it[1] }.join(',')"));
        // The modification changes the shared directory entry; no later test reads Alice's mail.
        assertEquals("[new@example.com]", groovy(l + "l.modifyAttribute('uid=alice,ou=people', 2L, 'mail', 'new@example.com'); "
                + "l.getAttributes('uid=alice,ou=people').find { it[0] == 'mail' }[1]"));
        // a Java object bound to a name (the JDK reads no serialized object back: its class name is checked)
        assertEquals("java.lang.String 1 0", groovy(l + "def cn = { l.list('ou=people').findAll { it[0] == 'cn=obj' }.size() }; "
                + "l.bind('cn=obj,ou=people', 'bound value'); def bound = cn(); "
                + "def v = l.getAttributes('cn=obj,ou=people', ['javaClassName'] as Object[])[0][1][0]; "
                + "l.unbind('cn=obj,ou=people'); v + ' ' + bound + ' ' + cn()"));
    }

    @Test
    public void ftpTransfersFilesInActiveAndPassiveMode() throws Exception {
        // The same steps run for the active and the passive connector; each pass deletes
        // everything it created, so the second starts from an empty /home.
        for (String c : new String[] {"ftpa", "ftpp"}) {
            File up = File.createTempFile("upload", ".txt");
            File down = new File(up.getPath() + ".down");
            Files.write(up.toPath(), ("data of " + c).getBytes(StandardCharsets.UTF_8));
            String q = "\"" + c + "\", ";
            // getFileSize must be 12, the length of "data of ftpa" or "data of ftpp": 4 + 1 + 2 +
            // 1 + 4 bytes.
            assertEquals("12", run("$ftp.storeFile(" + q + "\"/home/up.txt\", \"" + up + "\", \"BINARY\")$ftp.getFileSize(" + q + "\"/home/up.txt\")").trim());
            run("$ftp.renameFile(" + q + "\"/home/up.txt\", \"/home/moved.txt\")$ftp.makeDirectory(" + q + "\"/home/dir\")"
                    + "$ftp.retriveFile(" + q + "\"/home/moved.txt\", \"" + down + "\")");
            assertEquals("data of " + c, new String(Files.readAllBytes(down.toPath()), StandardCharsets.UTF_8));
            // listFiles is joined with spaces by the for loop and sorted here because the server's
            // order is not fixed.
            String[] listed = run("$for(\"f\", ftp.listFiles(" + q + "\"/home\"), {$f })").trim().split(" ");
            Arrays.sort(listed);
            assertEquals("[dir, moved.txt]", Arrays.toString(listed));
            run("$ftp.deleteFile(" + q + "\"/home/moved.txt\")$ftp.removeDirectory(" + q + "\"/home/dir\")");
            // Checks the fake server's file system directly, not through the connector.
            assertTrue(ftp.getFileSystem().listFiles("/home").isEmpty());
            up.delete();
            down.delete();
        }
    }

    /**
     * The timeout stops the test if a read never gets its answer.
     */
    @Test(timeout = 30000)
    public void tcpReadsAnswersAgainAfterThePeerClosedAndWrites() throws Exception {
        assertEquals("pong ping", run("$net.read(\"tcp\", \"ping\\n\")"));
        // the connection of the first read ended with the answer; the second gets a new one
        assertEquals("pong again", run("$net.read(\"tcp\", \"again\\n\")"));
        // write does not wait for an answer, so the test polls what the peer received, for up to
        // 50 × 100 ms.
        run("$net.write(\"tcpw\", \"written\\n\")");
        for (int i = 0; i < 50 && !received.contains("written"); i++)
            Thread.sleep(100);
        assertTrue(received.toString(), received.contains("written"));
    }

    @Test
    public void remoteInvokesModulesAndObjectsOfAnotherInstance() throws Exception {
        String r = "def r = instance.getConnector('remote'); ";
        // "axc" is text.replace("abc", "b", "x") run by the other side, and "got" is remote.obj
        // returning its argument.
        assertEquals("axc got", groovy(r + "r.invoke('text', 'replace', ['abc', 'b', 'x'] as Object[]) + ' ' + r.invokeObject('remote.obj', ['got'] as Object[])"));
        // sql is not in the listener's modules list, and ConnEval is not in its objects list, so
        // both calls are refused.
        assertTrue(groovy(r + "try { r.invoke('sql', 'commit', null) } catch (e) { e.message }").contains("No priv to access module sql"));
        assertTrue(groovy(r + "try { r.invokeObject('ConnEval', ['1'] as Object[]) } catch (e) { e.message }").contains("No priv to access object ConnEval"));
        assertTrue(groovy("try { instance.getConnector('remotebad').invoke('text', 'replace', ['a', 'a', 'b'] as Object[]) } catch (e) { e.message }").contains("Authorization failed"));
    }

    @Test
    public void wrongCredentialsAndRefusedConnectionsAreErrorsAndLdapReconnectsAfterARestart() throws Exception {
        // 49 is the LDAP result code for invalid credentials.
        assertTrue(groovy("try { instance.getConnector('ldapbad').list('ou=people') } catch (e) { e.message }").contains("error code 49"));
        assertTrue(run("$try({$ftp.listFiles(\"ftpbad\", \"/home\")}, {$error.getMessage()})").contains("Could not login to server"));
        // A refused connection's message names the target host and port.
        assertTrue(run("$try({$net.read(\"tcpnone\", \"x\")}, {$error.getMessage()})").contains("127.0.0.1:"));
        // Two people match uid=*, and a busy count of 0 shows that the search returned its
        // connection to the pool.
        String people = "def l = instance.getConnector('ldap'); l.search('ou=people', '(uid=*)', 1L, null, null).size() + ' ' + l.getBusyCount()";
        assertEquals("2 0", groovy(people));
        // shutDown(true) also closes the open client connections, so the second search must
        // reconnect on its own.
        ldap.shutDown(true);
        ldap.startListening();
        assertEquals("2 0", groovy(people));
    }
}
