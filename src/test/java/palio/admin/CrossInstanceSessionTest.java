/*
 * Starts the demo webapp once for the class, then seeds three DS_USERS rows with their DS_ROLES
 * straight into the database. A single page then calls CrossInstanceSession in a fixed order, and
 * the whole trimmed body is compared against one expected string. Each space-separated word in
 * that string is the printed result of one call.
 */
package palio.admin;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * A web session logged into an instance by the designer users of that instance's DS_USERS, called
 * from a page of the demo instance.
 */
public class CrossInstanceSessionTest {

    private static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void aDesignerUserLogsTheSessionIntoAnInstance() throws Exception {
        // Every password is stored as the bytes of md5('pw'), so 'pw' is the correct password for
        // all three users.
        WebappServer.sql("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD, LOCKED) values (1, now(), 'des', decode(md5('pw'), 'hex'), 'N')");
        // Same role as 'des', but LOCKED is 'Y'.
        WebappServer.sql("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD, LOCKED) values (2, now(), 'locked', decode(md5('pw'), 'hex'), 'Y')");
        // Not locked, but its only role is 'viewer', not 'designer'.
        WebappServer.sql("insert into DS_USERS (ID, CREATE_DATE, LOGIN, PASSWORD, LOCKED) values (3, now(), 'viewer', decode(md5('pw'), 'hex'), 'N')");
        WebappServer.sql("insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (1, 1, 'designer')");
        WebappServer.sql("insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (2, 2, 'designer')");
        WebappServer.sql("insert into DS_ROLES (ID, DS_USER_ID, SYSTEM_ID) values (3, 3, 'viewer')");

        // Expected words in order: wrong password gives false, then isUserLoggedToInstance prints
        // false; the unknown instance "nowhere" gives false; the locked user throws, and $try
        // prints "locked"; the viewer throws, and its message is printed. The right login prints
        // true twice. logout adds no text, and the last check prints false.
        Object[] page = server.get(WebappServer.page("$import(palio.admin.CrossInstanceSession)"
                + "$CrossInstanceSession.logToInstance(\"demo\", \"des\", \"wrong\") $CrossInstanceSession.isUserLoggedToInstance(\"demo\")"
                + " $CrossInstanceSession.logToInstance(\"nowhere\", \"des\", \"pw\")"
                + " $try({$CrossInstanceSession.logToInstance(\"demo\", \"locked\", \"pw\")}, {locked})"
                + " $try({$CrossInstanceSession.logToInstance(\"demo\", \"viewer\", \"pw\")}, {$error.getMessage()})"
                + " $CrossInstanceSession.logToInstance(\"demo\", \"des\", \"pw\") $CrossInstanceSession.isUserLoggedToInstance(\"demo\")"
                + "$CrossInstanceSession.logout() $CrossInstanceSession.isUserLoggedToInstance(\"demo\")"));
        // page[1] is the body; trim removes the whitespace around the generated text.
        assertEquals("false false false locked Selected designer user doesn't have designer role true true false", ((String) page[1]).trim());
    }
}
