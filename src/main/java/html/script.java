/*
 * Serves JavaScript text stored as class-path resources under resources/js. A static initializer
 * parses resources/js/js.xml and, for every name child of every script element, reads that
 * resource into a shared map keyed by the name. On each request, service first rejects a disabled
 * instance. It then answers from the map, or reads the resource directly when the name is not
 * cached. Each response carries the server start time as Last-Modified, so browsers can revalidate
 * with If-Modified-Since.
 */
package html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;

/**
 * This servlet is used to get javascript code from jar file.
 */
public class script extends HttpServlet {

    private static final long serialVersionUID = 8711173222236987256L;

    /**
     * Filled only by the static initializer. service reads it without locking and never adds to
     * it, so a name missed at startup is read from the class path again on each request.
     */
    static HashMap<String, String> cache = new HashMap<String, String>();

    static {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputStream in = script.class.getResourceAsStream("resources/js/js.xml");
            Document doc = builder.parse(in);
            NodeList scripts = doc.getElementsByTagName("script");
            // Only element children named name are used; text nodes and other elements inside a
            // script element are skipped.
            for (int j = 0; j < scripts.getLength(); j++) {
                NodeList children = scripts.item(j).getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child instanceof Element) {
                        Element childElement = (Element) child;
                        if ("name".equals(childElement.getNodeName())) {
                            Text text = (Text) childElement.getFirstChild();
                            String fileName = text.getData().trim();
                            try {
                                // A failure reading one listed file is swallowed here, so the
                                // remaining entries still load and that file is later served by
                                // reading it on demand.
                                String file = readFile(fileName);
                                cache.put(fileName, file);
                            } catch (Exception e) {
                            }
                        }
                    }

                }
            }
        } catch (IOException ex) {
            Logger.error("js.xml not found");
        } catch (Exception ex) {
            ex.printStackTrace();
            // Startup failures are only logged; the class still loads with whatever entries were
            // cached before the failure.
            Logger.error(ex.getMessage() + " errors during javascript init");
        }
    }

    /**
     * Splits on both slash and backslash, so "a/../b" and "a\..\b" both give true. Only a whole
     * segment equal to ".." counts, so "..js" or "a..b" give false.
     */
    private static boolean hasParentSegment(String fileName) {
        for (String segment : fileName.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves fileName relative to resources/js next to this class. It returns the lines each
     * followed by "\n", so a last line without a newline gains one. Names under calendar/ are
     * decoded as UTF-8 and all others as ISO-8859-2.
     */
    private static String readFile(String fileName) throws IOException {
        if (fileName != null && hasParentSegment(fileName)) {
            // Rejecting any ".." segment keeps lookups inside resources/js. When reached from
            // service, the exception lands in its catch and gets the no-resource error page.
            throw new IOException("Invalid resource name: " + fileName);
        }
        StringBuilder strBuffer = new StringBuilder();
        InputStream resource = script.class.getResourceAsStream("resources/js/" + fileName);
        BufferedReader bReader = null;
        try {
            bReader = new BufferedReader(new
                    InputStreamReader(resource, fileName.startsWith("calendar/") ? "UTF-8" : "ISO-8859-2"));
            String buf;
            while ((buf = bReader.readLine()) != null) {
                strBuffer.append(buf).append("\n");
            }
            return strBuffer.toString();
        } finally {
            if (bReader != null) {
                // Closing the reader also closes the underlying resource stream.
                bReader.close();
            }
        }

    }

    /**
     * Handles every HTTP method alike. The instance comes from _Instance and the file from
     * _Instance's sibling parameter _fileName.
     */
    protected final void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding(PalioConfig.getCharset());
        String instanceName = ValidParameterReader.getParameter(request, "_Instance");
        // Carries the instance name and client address while the request runs.
        Thread.currentThread().setName("jPALIO - " + instanceName + " - html.script - " + request.getRemoteAddr());
        Instance instance = PalioServer.getInstance(instanceName);
        try {
            if (!run.instanceEnabled(instance, request)) {
                run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance") + instanceName);
            } else {
                String fileName = ValidParameterReader.getParameter(request, "_fileName");
                String content = cache.get(fileName);

                if (content == null) {
                    // An unknown name or a rejected path throws here and is answered by the catch
                    // below.
                    content = readFile(fileName);
                }

                // getDateHeader returns -1 when the header is absent. Last-Modified is the server
                // start time because jar resources do not change while the process runs. A 304 is
                // sent when both times match to the second, the precision of the date header.
                long lastModifiedSince = request.getDateHeader("If-Modified-Since");
                long lastModified = PalioServer.StartedDate.getTime();
                // For example, a start time of 1700000000750 ms and a header of 1700000000000 both
                // divide to 1700000000, giving 304. An absent header (-1) divides to 0, which
                // matches only a start time within the first second of the epoch.
                if (lastModified / 1000 == lastModifiedSince / 1000) {
                    response.setStatus(304); //SC_NOT_MODIFIED (304) - no need to return header, because it is not modified.
                    return;
                }
                response.setDateHeader("Last-Modified", lastModified);
                // The configured charset names the response encoding, and the writer encodes the
                // decoded resource text with it.
                response.setContentType("text/javascript; charset=" + PalioConfig.getCharset());
                PrintWriter out = response.getWriter();
                out.write(content);
                out.flush();
                out.close();
            }
        } catch (Throwable e) {
            // Any failure, including an unknown file name, is logged against the instance and
            // answered through the not-found error page.
            Logger.error(instance, "html.script: " + e.toString());
            run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
        } finally {
            // Renames the thread on every path, the 304 too, so a pooled thread does not keep
            // this request's name.
            Thread.currentThread().setName("Empty-html.script");
        }
    }

    /**
     * Loading the class to run main triggers the static initializer first, so the printed map
     * shows what startup cached.
     */
    public static void main(String[] args) {
        System.out.println("test");

        System.out.println("cache should be initialised by now");
        System.out.println(cache.toString());

    }
}
