/*
 * Starts its own server, whose demo instance has the scheduler module added, on an emptied
 * database, then stores object 900, which writes a row to T_TICKS each time it runs, and object
 * 901, which only prints text. Tests add tasks through page code or by direct inserts into
 * P_TASKS, then compare what the module reports with the table. Where the scheduler acts only
 * after loading its tasks, tests poll for up to two minutes. The static server and the T_TICKS
 * table are shared by all tests.
 */
package palio.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The scheduler: tasks in P_TASKS, run by its GroupThread once the tasks are loaded (a minute after
 * the start).
 */
public class SchedulerTest {

    static WebappServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Emptied before the server is built, so no tasks or objects left by other test classes
        // are loaded.
        WebappServer.emptyDatabase();
        server = new WebappServer();
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        // The module element is added by replacing the closing instance tag in the demo definition
        // and registering the result as the instance "demo".
        server.addInstance("demo", xml.replace("</instance>", "<module name=\"scheduler\"/></instance>"));
        server.start();
        server.waitForDemo();
        WebappServer.sql("create table T_TICKS (N int)");
        // the objects the tasks run
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (900, 1, 1, 'tick', 'tick', ?)",
                "$sql.write(\"palio\", \"insert into T_TICKS (N) values (?)\", [1])");
        // Object 901 prints only "x", so tasks that point at it leave no rows.
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (901, 1, 1, 'tock', 'tock', 'x')");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static String get(String path) throws IOException {
        return (String) server.get(path)[1];
    }

    @Test
    public void anAddedTaskRunsItsObjectPeriodically() throws Exception {
        // Adds a task for object 900 starting now with a 2000 ms period; the page output ends with
        // the id of the new task.
        String html = get(WebappServer.page("$scheduler.addTask(900, time.now(), 2000, \"tick\", \"counts\", true)"));
        Number id = (Number) WebappServer.query("select ID from P_TASKS where NAME = 'tick'");
        assertTrue(html, html.endsWith(String.valueOf(id)));
        assertEquals("N", WebappServer.query("select GLOBAL from P_TASKS where ID = ?", id));
        // Polls every 500 ms until two ticks exist or two minutes pass; the assertion after the
        // loop fails if the deadline came first.
        long until = System.currentTimeMillis() + 120000;
        while ((Long) WebappServer.query("select count(*) from T_TICKS") < 2 && System.currentTimeMillis() < until)
            Thread.sleep(500);
        assertTrue((Long) WebappServer.query("select count(*) from T_TICKS") >= 2);
    }

    @Test
    public void aTaskIsReadTheSameFromTheTableAndFromMemory() throws Exception {
        WebappServer.sql("insert into P_TASKS (ID, OBJECT_ID, NAME, DESCRIPTION, START_DATE, PERIOD, ACTIVE, GLOBAL) "
                + "values (950, 901, 'stored', 'made elsewhere', now(), 60000, 'N', 'N')");
        // Reads the task twice in one page: [1] is its name and [5] its object id. Both reads must
        // agree, whether the module answers from the table or from memory.
        String html = get(WebappServer.page("$setParam(\"@t\", scheduler.getTask(950))$@t[1],$@t[5]|"
                + "$setParam(\"@t\", scheduler.getTask(950))$@t[1],$@t[5]"));
        assertTrue(html, html.endsWith("stored,901|stored,901"));
    }

    @Test
    public void aTaskCreatedElsewhereKeepsItsLevel() throws Exception {
        // the designer notice another client sends for a task it stored
        String notice = NetTest.groovy(server, "def id = Long.valueOf(palio.modules.Palio.getParam('t').toString())\n"
                + "palio.services.designer.DesignerServices.getPalioDesignerServer(palio.Groovy.instance()).createExternalTransactionNotice("
                + "Collections.singleton(palio.services.designer.PalioMetaData.tasks().getObjectId(id)), null, null).confirmNoticeDelivered()");
        // the scheduler hears notices once it has loaded its tasks, so each try stores a new task
        String level = "none";
        long until = System.currentTimeMillis() + 120000;
        // Ids from 960 upward, one per try: a notice sent before the tasks are loaded is missed,
        // so each try needs a fresh row. The loop ends on the first level other than "none" or
        // after two minutes.
        for (long id = 960; level.endsWith("none") && System.currentTimeMillis() < until; id++) {
            WebappServer.sql("insert into P_TASKS (ID, OBJECT_ID, NAME, DESCRIPTION, START_DATE, PERIOD, ACTIVE, GLOBAL) "
                    + "values (?, 901, ?, 'made elsewhere', now(), 60000, 'N', 'Y')", id, "elsewhere" + id);
            get(notice + "&t=" + id);
            // $try renders "none" while the module does not know the task yet.
            level = get(WebappServer.page("$try({$scheduler.getTaskGlobal(" + id + ")}, {none})"));
            Thread.sleep(500);
        }
        assertTrue(level, level.endsWith("Y"));
    }

    @Test
    public void aTaskIsChangedAndRemoved() throws Exception {
        // Creates a task with global level "Y", then changes its priority, object and name in the
        // same page before reading them back; the expected output shows the task as not active.
        String html = get(WebappServer.page("$setParam(\"@t\", scheduler.addTask(901, time.now(), 60000, null, \"changed\", null, null, false, \"Y\"))"
                + "$scheduler.setTaskPriority(@t, 3)$scheduler.setTaskObject(@t, 900)$scheduler.setTaskName(@t, \"renamed\")"
                + "$scheduler.getTaskPriority(@t),$scheduler.getTaskObject(@t),$scheduler.getTaskGlobal(@t),$scheduler.isTaskActive(@t)"));
        assertTrue(html, html.endsWith("3,900,Y,false"));
        Number id = (Number) WebappServer.query("select ID from P_TASKS where NAME = 'renamed'");
        // The changes are written to P_TASKS, not only held in memory.
        assertEquals(3L, ((Number) WebappServer.query("select PRIORITY from P_TASKS where ID = ?", id)).longValue());
        assertEquals(900L, ((Number) WebappServer.query("select OBJECT_ID from P_TASKS where ID = ?", id)).longValue());
        get(WebappServer.page("$scheduler.removeTask(" + id + ")"));
        // Removing the task deletes its row.
        assertEquals(0L, WebappServer.query("select count(*) from P_TASKS where ID = ?", id));
    }
}
