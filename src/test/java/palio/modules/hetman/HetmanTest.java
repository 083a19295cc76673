/*
 * Runs workflow classes from Groovy page code of a shared demo server. groovy stores a Groovy
 * object as TYPE_ID 101, and a page that shows it when asked, then clears the instance caches so
 * the new code is used. A process with prefix 'ord' runs objects found by codes such as
 * "ord.accepted.condition" for the node "accepted". The ids counter is static and only grows, so
 * objects of both tests never share an id.
 */
package palio.modules.hetman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import palio.WebappServer;

/**
 * The workflow classes as page code reaches them: a Groovy page of the demo instance runs the
 * steps of a process, which run the instance's objects found by their codes.
 */
public class HetmanTest {

    private static WebappServer server;
    /**
     * The first object stored gets 3001, since the counter is raised before use.
     */
    private static long ids = 3000;

    @BeforeClass
    public static void start() throws Exception {
        server = WebappServer.startDemo();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Stores a Groovy object (and a page of it when page) and has the instance write its sources again. */
    private static String groovy(String code, String body, boolean page) throws Exception {
        long id = ++ids;
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (?, 1, 101, ?, ?, ?)",
                id, code, code, body);
        // The page shares its object's id and turns off the checksum, so the plain URL returned
        // below opens it.
        if (page)
            WebappServer.sql("insert into P_PAGES (ID, P_TREE_TYPE_ID, P_OBJECT_ID_BODY, NO_CHECKSUM, CODE, NAME) values (?, 1, ?, 'Y', ?, ?)",
                    id, id, "page" + id, "page");
        // Clears every cache of the instance, so objects stored just now are found by the pages
        // that use them.
        server.get(WebappServer.page("$admin.cacheClear(\"ALL\", null)"));
        return "html.run?_I=demo&_P=" + id;
    }

    @Test
    public void stepsRunTheProcessObjectsAndMissingOnesFollowTheirRules() throws Exception {
        // The condition holds only when the first argument is 7L.
        groovy("ord.accepted.condition", "new palio.modules.hetman.Result(args[0] == 7L)", false);
        groovy("ord.accepted.action", "out.print('[acted ' + args[0] + ']'); palio.modules.hetman.Result.TRUE", false);
        String page = groovy("ord.page", "import palio.modules.hetman.*\n"
                + "import palio.modules.hetman.objects.*\n"
                + "import palio.modules.hetman.exceptions.HetmanException\n"
                + "def process = new palio.modules.hetman.Process('order', 'ord', { id -> Result.TRUE } as ProcessManager)\n"
                + "def toAccepted = new Transition(process, new Node('accepted'))\n"
                + "for (orderId in [7L, 8L]) {\n"
                + "  def ok = new TransitionCondition(toAccepted, null).execute(orderId).isSuccessful()\n"
                + "  out.print('cond ' + orderId + '=' + ok + ';')\n"
                + "  if (ok) out.print('act=' + new TransitionAction(toAccepted, null).execute(orderId).isSuccessful() + ';')\n"
                + "}\n"
                + "def toRejected = new Transition(process, new Node('rejected'))\n"
                + "out.print('missing=' + new TransitionCondition(toRejected, null).execute(1L).isSuccessful()"
                + " + new TransitionAction(toRejected, null).execute(1L).isSuccessful() + ';')\n"
                + "try { new ProcessView(process, null).execute(1L, 'i', 'e') } catch (HetmanException e) { out.print('view:' + e.getClass().getSimpleName() + ';') }\n"
                + "def stop = new palio.modules.hetman.Process('order', 'ord', { id -> new Result(false) } as ProcessManager)\n"
                + "out.print('common=' + new TransitionCondition(new Transition(stop, new Node('accepted')), null).execute(7L).isSuccessful())\n",
                true);
        // Order 7 passes its condition, and the action prints "[acted 7]" before act=true; order 8
        // fails, so its action does not run. A node with no objects gives true for both condition
        // and action. ProcessView throws HetmanException. When the manager's closure returns false
        // the condition fails, even for 7.
        assertEquals("cond 7=true;[acted 7]act=true;cond 8=false;missing=truetrue;view:HetmanException;common=false",
                ((String) server.get(page)[1]).trim());
    }

    @Test
    public void umlStateMachineBecomesAProcessDefinition() throws Exception {
        // A UML state machine in XMI with an initial pseudostate, a named simple state, a final
        // state and one transition named "accept".
        String page = groovy("ord.convert", "out.print(palio.modules.hetman.tools.DefinitionConverter.fromUML('order', 'ord', 'mgr', '''"
                + "<XMI xmi.version=\"1.2\" xmlns:UML=\"org.omg.xmi.namespace.UML\"><XMI.content>"
                + "<UML:Pseudostate xmi.id=\"s0\" kind=\"initial\"/><UML:SimpleState xmi.id=\"s1\" name=\"accepted\"/><UML:FinalState xmi.id=\"s2\"/>"
                + "<UML:Transition xmi.id=\"t1\" name=\"accept\"><UML:Transition.source><UML:Pseudostate xmi.idref=\"s0\"/></UML:Transition.source>"
                + "<UML:Transition.target><UML:SimpleState xmi.idref=\"s1\"/></UML:Transition.target></UML:Transition>"
                + "</XMI.content></XMI>'''))", true);
        // Whitespace between tags is removed so the output can be compared as one line.
        String xml = ((String) server.get(page)[1]).replaceAll(">\\s+<", "><").trim();
        // The initial and final nodes keep their xmi ids s0 and s2, the simple state takes its
        // name as id, and the transition points at those ids.
        assertTrue(xml, xml.endsWith("<process name=\"order\" prefix=\"ord\" manager=\"mgr\"><node id=\"s0\" kind=\"initial\"/>"
                + "<node id=\"accepted\" kind=\"state\"/><node id=\"s2\" kind=\"final\"/>"
                + "<transition from=\"s0\" to=\"accepted\" name=\"accept\"/></process>"));
    }
}
