/*
 * Prepares two HSQLDB network servers and an empty MariaDB database, then writes several
 * connectors into the demo instance file and adds a second instance named hsql. The server starts
 * once and stops so that the demo database is ready. ConnEval, a connector row in P_CONNECTORS and
 * the table CT are then inserted and read by the second start. Tests reach the connectors through
 * the sql and admin modules and through Groovy, and they check results with WebappServer.query
 * against the demo's own PostgreSQL database. Tests share state: table R, CT rows, sequences, and
 * member1, which the cluster test shuts down.
 */
package palio.connectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static palio.connectors.ConnectorPages.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.hsqldb.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The SQL connectors of a running demo instance, reached by page code: the sql module, and Groovy
 * code (ConnectorPages). Data connectors: HSQLDB in memory (mem), MariaDB through MySQLConnector
 * (maria), a cluster (cl) of two HSQLDB servers of the test, a link (lnk), and one loaded from
 * P_CONNECTORS. An instance of its own (hsql) runs on HSQLDB in memory.
 */
public class SQLConnectorsTest {

    /**
     * A MariaDB server on the local default port, logged into as root with an empty password.
     */
    static final String MARIA = "jdbc:mysql://127.0.0.1:3306/";
    /**
     * A database of its own beside the test database, dropped and created again by start so each
     * run begins empty.
     */
    static final String MARIA_DB = WebappServer.DB + "_conn";

    static Server member1, member2;

    @BeforeClass
    public static void start() throws Exception {
        // The cluster reads T from these servers; "one" comes from c1 and "two" from c2.
        member1 = member("c1", "one");
        member2 = member("c2", "two");
        Connection maria = DriverManager.getConnection(MARIA, "root", "");
        maria.createStatement().execute("drop database if exists " + MARIA_DB);
        maria.createStatement().execute("create database " + MARIA_DB);
        maria.close();
        WebappServer.emptyDatabase();
        server = new WebappServer();
        // Closes a connector's opening tag and adds user SA with an empty password; appended after
        // each URL that needs it.
        String sa = "><param name=\"user\" value=\"SA\"/><param name=\"password\" value=\"\"/></connector>\n";
        // short keeps a pooled connection for 2 uses; users gets the UTF-8 parameter; maria runs
        // initSQL on its connections. ANSI mode makes || the concatenation used by the
        // readLineAsMap check.
        String connectors = "<connector name=\"mem\" url=\"jdbc:hsqldb:mem:conntest\"" + sa
                + "<connector name=\"c1\" url=\"" + url(member1) + "\"" + sa
                + "<connector name=\"c2\" url=\"" + url(member2) + "\"" + sa
                + "<connector name=\"cl\" url=\"cluster\"><param name=\"pool\" value=\"c1 c2\"/></connector>\n"
                + "<connector name=\"lnk\" url=\"link://mem\"/>\n"
                + "<connector name=\"short\" url=\"jdbc:hsqldb:mem:short\"><param name=\"maxUseCount\" value=\"2\"/></connector>\n"
                + "<connector name=\"users\" url=\"jdbc:hsqldb:mem:users\"><param name=\"UTF-8\" value=\"true\"/></connector>\n"
                + "<connector name=\"maria\" class=\"MySQLConnector\" url=\"" + MARIA + MARIA_DB + "\">"
                + "<param name=\"user\" value=\"root\"/><param name=\"password\" value=\"\"/>"
                + "<param name=\"initSQL\" value=\"SET SESSION sql_mode='ANSI'\"/></connector>\n";
        addToDemo(connectors);
        // A second instance whose own palio connector is an HSQLDB database in memory, checked at
        // the end of linkAndLoadedConnectorsAndAnInstanceOnHSQLDB.
        server.addInstance("hsql", "<instance type=\"MASTER\"><connector name=\"palio\" url=\"jdbc:hsqldb:mem:hsqlinst\"" + sa + "</instance>");
        // The first run readies the demo instance on the emptied database; the rows and table
        // stored next are then read by the second start.
        server.start();
        waitFor("demo");
        server.stop();

        addEval();
        // The connector class and URL come from this row and its user from the P_CONNECTORS_PROPS
        // row below, as the loaded connector of the link test shows.
        WebappServer.sql("insert into P_CONNECTORS (NAME, URL, DRIVER) values ('loaded', 'jdbc:hsqldb:mem:loaded', 'palio.connectors.HSQLDBConnector')");
        WebappServer.sql("insert into P_CONNECTORS_PROPS (P_CONN_NAME, NAME, VALUE) values ('loaded', 'user', 'SA')");
        // CT is written by the sequence, transaction and error tests; its rows stay for the whole
        // class.
        WebappServer.sql("create table CT (ID numeric(10))");
        server.start();
        waitFor("demo");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        // member1 may already be down after the cluster test.
        member1.shutdown();
        member2.shutdown();
    }

    /** An HSQLDB server on a free port with one database in memory, holding T(NAME) = name. */
    static Server member(String database, String name) throws Exception {
        // Silent and without trace or log writers, so the server prints nothing during the tests.
        Server member = new Server();
        member.setSilent(true);
        member.setTrace(false);
        member.setLogWriter(null);
        member.setErrWriter(null);
        member.setDatabaseName(0, database);
        // The database lives in memory under the same name it is served as, so it is lost at
        // shutdown.
        member.setDatabasePath(0, "mem:" + database);
        member.setAddress("127.0.0.1");
        member.setPort(freePort());
        member.start();
        // The table is created through JDBC before the connectors exist, so the cluster finds a
        // row on each member.
        Connection c = DriverManager.getConnection(url(member), "SA", "");
        c.createStatement().execute("create table T (NAME varchar(10))");
        c.createStatement().execute("insert into T values ('" + name + "')");
        c.close();
        return member;
    }

    static String url(Server member) {
        return "jdbc:hsqldb:hsql://127.0.0.1:" + member.getPort() + "/" + member.getDatabaseName(0, true);
    }

    @Test
    public void readsRowsPagesCountsMapsAndRowBlocks() throws Exception {
        // R is created once per database; in mem it gets rows 1 to 5 through page code, and in
        // maria and palio through Groovy write calls inside the loop.
        run("$sql.write(\"mem\", \"create table R (ID numeric(10), NAME varchar(10))\", [])"
                + "$for(\"i\", 1, 5, {$sql.write(\"mem\", \"insert into R values (?, ?)\", [i, \"n\"])})");
        // The same checks run on three different databases, so they must give the same results
        // whatever the database's own types and key case.
        for (String connector : new String[] {"mem", "maria", "palio"}) {
            if (!connector.equals("mem")) {
                run("$sql.write(\"" + connector + "\", \"create table R (ID numeric(10), NAME varchar(10))\", [])");
                assertEquals("5", groovy("def c = instance.getConnector('" + connector + "'); "
                        + "(1..5).each { c.write('insert into R values (?, ?)', [it, 'n'] as Object[]) }; "
                        + "c.readLine('select count(*) from R')[0]", ""));
            }
            String c = "def c = instance.getConnector('" + connector + "'); ";
            // Each database's numeric(10) value comes back as a Long.
            assertEquals("1,2,3,4,5 Long", groovy(c + "def rows = c.read('select ID from R order by ID'); "
                    + "rows.collect { it[0] }.join(',') + ' ' + rows[0][0].getClass().getSimpleName()", ""));
            // rows 2 and 3 of 5, and the count of all rows in a request parameter
            assertEquals("[2, 3] 5", groovy(c + "def rows = c.read('select ID from R order by ID', null, null, 2L, 2L, 'all'); "
                    + "rows.collect { it[0] }.toString() + ' ' + palio.modules.Palio.getParam('all')", ""));
            // ID < 3 gives two maps; NAME ?: name covers databases that return lower-case keys.
            // The map line gives 'n' || 4 = "n4".
            assertEquals("[n, n] n4", groovy(c + "def maps = c.readAsMaps('select ID, NAME from R where ID < ? order by ID', [3L] as Object[]); "
                    + "maps.collect { it.NAME ?: it.name }.toString() + ' ' + c.readLineAsMap('select NAME || ID as X from R where ID = 4').values()[0]", ""));
            // the columns are the arguments of a closure per row; a block of page code per row, from row 4
            assertEquals("12345", groovy(c + "def s = ''; c.read('select ID, NAME from R order by ID', { id, name -> s += id }); s", ""));
            // Rows from 4, at most 10, each bound to row and run through the page-code block
            // passed as ConnEval's second argument: rows 4 and 5.
            assertEquals("<i>4</i><i>5</i>", groovy(c + "c.read('row', 'select ID from R order by ID', 4L, 10, args[1])", ", {<i>$row[0]</i>}"));
        }
    }

    @Test
    public void writesAndSequencesOnPostgreSQL() throws Exception {
        // A write prints its update count.
        assertEquals("1", run("$sql.write(\"palio\", \"insert into CT (ID) values (?)\", [7])"));
        Object before = WebappServer.query("select VALUE from P_SEQUENCES where NAME = 'P_OBJECTS_S'");
        // getSequence returns the stored value and moves it up by one, as the next two asserts
        // show: the second call gives first + 1, and the table then holds first + 2.
        String first = run("$sql.getSequence(\"palio\", \"P_OBJECTS_S\")");
        assertEquals(before.toString(), first);
        assertEquals(Long.parseLong(first) + 1, Long.parseLong(run("$sql.getSequence(\"palio\", \"P_OBJECTS_S\")")));
        assertEquals(Long.parseLong(first) + 2, ((Number) WebappServer.query("select VALUE from P_SEQUENCES where NAME = 'P_OBJECTS_S'")).longValue());
        // An unknown sequence is an error that the page's try catches.
        assertTrue(run("$try({$sql.getSequence(\"palio\", \"NO_SUCH_S\")}, {no sequence})").contains("no sequence"));
        // a virtual sequence seeded from its table goes on from the value it gave first
        assertEquals("1", groovy("def c = instance.getPalioConnector(); def a = c.getVirtualSequence('CT', true); c.getVirtualSequence('CT', true) - a", ""));
    }

    @Test
    public void concurrentRequestsGetDistinctSequenceValues() throws Exception {
        // One page is requested 160 times from 16 threads; all values must differ, and the stored
        // value must rise by exactly 160, so no increment is lost or shared.
        final String page = WebappServer.page("$sql.getSequence(\"palio\", \"P_MEDIA_S\")");
        long first = ((Number) WebappServer.query("select VALUE from P_SEQUENCES where NAME = 'P_MEDIA_S'")).longValue();
        ExecutorService clients = Executors.newFixedThreadPool(16);
        List<Future<Object[]>> pages = new ArrayList<Future<Object[]>>();
        for (int i = 0; i < 160; i++)
            pages.add(clients.submit(new Callable<Object[]>() {
                public Object[] call() throws Exception {
                    return server.get(page);
                }
            }));
        Set<String> values = new HashSet<String>();
        for (Future<Object[]> p : pages)
            values.add(((String) p.get()[1]).trim());
        clients.shutdown();
        assertEquals(160, values.size());
        assertEquals(first + 160, ((Number) WebappServer.query("select VALUE from P_SEQUENCES where NAME = 'P_MEDIA_S'")).longValue());
    }

    @Test
    public void transactionsCommitRollBackAndNest() throws Exception {
        // Opens a transaction, enlists the palio connector and inserts ID 100 on the transaction's
        // connection.
        String in = "$sql.transactionStart()$sql.transactionAdd(\"palio\")$sql.write(\"palio\", \"insert into CT (ID) values (?)\", [100])";
        String count = "$sql.readLine(\"palio\", \"select count(*) from CT where ID = 100\", [])";
        // inside the transaction the row is seen, on a dedicated connection that counts as busy
        assertEquals("1[1] 1", run(in + count + " $admin.getConnectorBusy(\"palio\")$sql.rollback()$sql.transactionStop()"));
        // After the rollback, a connection outside the page finds no row.
        assertEquals(0L, WebappServer.query("select count(*) from CT where ID = 100"));
        // a sequence taken in a transaction that rolls back stays taken
        Object before = WebappServer.query("select VALUE from P_SEQUENCES where NAME = 'P_PAGES_S'");
        // Rolling back does not return the sequence value taken inside the transaction.
        run(in + "$sql.getSequence(\"palio\", \"P_PAGES_S\")$sql.rollback()$sql.transactionStop()");
        assertEquals(((Number) before).longValue() + 1, ((Number) WebappServer.query("select VALUE from P_SEQUENCES where NAME = 'P_PAGES_S'")).longValue());
        // commit and rollback act at the outermost level only
        run(in + "$sql.transactionStart()$sql.commit()$sql.transactionStop()$sql.rollback()$sql.transactionStop()");
        // The nested commit does nothing, so the outer rollback still removes the row.
        assertEquals(0L, WebappServer.query("select count(*) from CT where ID = 100"));
        // "1" from the write and "0" busy connections once the committed transaction has stopped.
        assertEquals("10", run(in + "$sql.commit()$sql.transactionStop()$admin.getConnectorBusy(\"palio\")"));
        assertEquals(1L, WebappServer.query("select count(*) from CT where ID = 100"));
    }

    @Test
    public void aTransactionLeftOpenEndsWithItsRequest() throws Exception {
        // The transaction is never stopped or committed, so the insert stays invisible to other
        // connections.
        String left = run("$sql.transactionStart()$sql.transactionAdd(\"palio\")$sql.write(\"palio\", \"insert into CT (ID) values (?)\", [200])");
        assertEquals("1", left.trim());
        assertEquals(0L, WebappServer.query("select count(*) from CT where ID = 200"));
        // the next requests, on whatever threads, start without a transaction
        String check = WebappServer.page("$try({$sql.commit()left}, {none})");
        // Twenty requests on pool threads; commit outside a transaction fails, so each must print
        // none.
        for (int i = 0; i < 20; i++)
            assertEquals("none", ((String) server.get(check)[1]).trim());
    }

    @Test
    public void reconnectsAfterTheDatabaseDropsItsConnections() throws Exception {
        // a transaction and a sequence: two connections in the pool
        String both = "$sql.transactionStart()$sql.transactionAdd(\"palio\")$sql.getSequence(\"palio\", \"P_USERS_S\")$sql.transactionStop()";
        // The transaction and the sequence use separate connections, so two now sit in the pool.
        run(both);
        // Ends every other server process on the test database, which kills both pooled
        // connections.
        WebappServer.query("select count(pg_terminate_backend(pid)) from pg_stat_activity where datname = ? and pid <> pg_backend_pid()", WebappServer.DB);
        // The read succeeds on a connection that is found dead.
        assertEquals("[2]", run("$sql.readLine(\"palio\", \"select 2\", [])"));
        // reads reconnect on failure; the refresh closes the other idle connections that died
        groovy("instance.getConnector('palio').refresh()", "");
        // The transaction and the sequence work again; the result is the sequence value, all
        // digits.
        assertTrue(run(both).matches("\\d+"));
    }

    @Test
    public void clusterMovesToItsNextMemberWhenOneFails() throws Exception {
        // While both members are up, reads go to c1.
        assertEquals("[one]", run("$sql.readLine(\"cl\", \"select NAME from T\", [])"));
        member1.shutdown();
        String page = WebappServer.page("$try({$sql.readLine(\"cl\", \"select NAME from T\", [])}, {failed})");
        // The first request after the shutdown is not checked; the second must be answered by c2.
        server.get(page);
        assertEquals("[two]", ((String) server.get(page)[1]).trim());
    }

    @Test
    public void linkAndLoadedConnectorsAndAnInstanceOnHSQLDB() throws Exception {
        run("$sql.write(\"mem\", \"create table L (NAME varchar(10))\", [])$sql.write(\"mem\", \"insert into L values ('via link')\", [])");
        // The link connector runs its statements on mem, where L was just created.
        assertEquals("[via link]", run("$sql.readLine(\"lnk\", \"select NAME from L\", [])"));
        // values (42) is HSQLDB syntax; it is answered by the connector built from the
        // P_CONNECTORS row.
        assertEquals("[42]", run("$sql.readLine(\"loaded\", \"values (42)\", [])"));
        // one added at run time and kept for the next start
        assertEquals("[7]", run("$admin.connectorAdd(\"saved\", \"jdbc:hsqldb:mem:saved\", null, true)$sql.readLine(\"saved\", \"values (7)\", [])"));
        // With the last argument true, connectorAdd also stores the connector row.
        assertEquals("jdbc:hsqldb:mem:saved", WebappServer.query("select URL from P_CONNECTORS where NAME = 'saved'"));
        waitFor("hsql");
        Object[] page = server.get("html.run?_I=hsql");
        assertEquals(200, page[0]);
        // The hsql instance serves its default page with the product heading.
        assertTrue((String) page[1], ((String) page[1]).contains("<h1>palio 7.4.7</h1>"));
    }

    @Test
    public void errorsLeaveNoConnectionBusyAndAClusterNeedsItsPool() throws Exception {
        // A failed statement outside a transaction still returns its connection.
        assertEquals("failed 0", run("$try({$sql.readLine(\"palio\", \"select * from NO_SUCH\", [])}, {failed}) $admin.getConnectorBusy(\"palio\")").trim());
        // in a transaction a failed statement is not retried on another connection, and the stop rolls back
        assertEquals("1failed 0", run("$sql.transactionStart()$sql.transactionAdd(\"palio\")$sql.write(\"palio\", \"insert into CT (ID) values (?)\", [300])"
                + "$try({$sql.write(\"palio\", \"insert into NO_SUCH values (1)\", [])}, {failed})$sql.transactionStop() $admin.getConnectorBusy(\"palio\")").trim());
        // The insert of ID 300 was rolled back when the transaction stopped.
        assertEquals(0L, WebappServer.query("select count(*) from CT where ID = 300"));
        // A cluster connector without a pool parameter cannot be added.
        assertTrue(run("$try({$admin.connectorAdd(\"nopool\", \"cluster\", null, false)}, {$error.getMessage()})").contains("No pool defined"));
    }

    @Test
    public void pooledConnectionsEndAfterTheirUseCountAndWhenTheConnectorCloses() throws Exception {
        // With maxUseCount 2, reads 1 and 2 share a session and read 3 gets a new one.
        assertEquals("true true", groovy("def c = instance.getConnector('short'); def s = (1..3).collect { c.readLine('values (SESSION_ID())')[0] }; "
                + "[s[0] == s[1], s[1] != s[2]].join(' ')", ""));
        // close ends the pooled connections, so the next read opens a new session.
        assertEquals("true", groovy("def c = instance.getConnector('mem'); def a = c.readLine('values (SESSION_ID())')[0]; c.close(); "
                + "a != c.readLine('values (SESSION_ID())')[0]", ""));
    }

    @Test
    public void userTablesOnAUtf8ConnectorGetItsWiderColumns() throws Exception {
        // The palio tables are created on the users connector, whose UTF-8 parameter widens VALUE
        // to 250 characters.
        run("$admin.createPalioTables(\"users\", false, false, false, false, true)");
        assertEquals("[250]", run("$sql.readLine(\"users\", \"select CHARACTER_MAXIMUM_LENGTH from INFORMATION_SCHEMA.COLUMNS "
                + "where TABLE_NAME = 'P_GLOBAL_PARAMS' and upper(COLUMN_NAME) = 'VALUE'\", [])"));
    }
}
