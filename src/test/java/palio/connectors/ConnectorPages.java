package palio.connectors;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import palio.WebappServer;

/**
 * Pages of the demo instance for the connector tests: page code, and Groovy code evaluated by the
 * object ConnEval (its first argument, with "instance" and "args" bound).
 */
class ConnectorPages {

    static final String EVAL = "new GroovyShell(getClass().getClassLoader(), new Binding([args: args, "
            + "instance: palio.Instance.getCurrent().getInstance()])).evaluate((String) args[0])";

    static WebappServer server;

    /** Adds elements (connectors, listeners) to the demo instance's file of the server. */
    static void addToDemo(String elements) throws Exception {
        File demo = new File(server.getWebInf(), "instances/demo.xml");
        String xml = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
        demo.delete();
        Files.write(demo.toPath(), xml.replace("</instance>", elements + "</instance>").getBytes(StandardCharsets.UTF_8));
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Stores ConnEval; read by the instance at its next start or cache clear. */
    static void addEval() throws Exception {
        WebappServer.sql("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, TYPE_ID, CODE, NAME, TAG) values (900, 1, 101, 'ConnEval', 'eval', ?)", EVAL);
    }

    /** Waits until the instance serves its default page. */
    static void waitFor(String instance) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (!server.get("html.run?_I=" + instance)[0].equals(200) && System.currentTimeMillis() < until)
            Thread.sleep(200);
    }

    /** The html of a new page of the demo instance with this body. */
    static String run(String body) throws Exception {
        return (String) server.get(WebappServer.page(body))[1];
    }

    /** The html of a page that evaluates Groovy code (no double quotes in it); more are further arguments. */
    static String groovy(String code, String more) throws Exception {
        return run("$#\"ConnEval\"(\"" + code + "\"" + more + ")");
    }
}
