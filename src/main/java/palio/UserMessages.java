package palio;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Messages kept for the administrator (of the server, or of one instance) and shown by html.info:
 * information, warnings and errors, each with the time it was added.
 */
public class UserMessages {

    private static final String INFO = "INFO";
    private static final String WARNING = "WARNING";
    private static final String ERROR = "ERROR";

    /** One kept message. */
    private static final class Message {
        final Date time = new Date();
        final String level;
        final String text;
        final Throwable exception;

        Message(String level, String text, Throwable exception) {
            this.level = level;
            this.text = text;
            this.exception = exception;
        }
    }

    private final List<Message> messages = new CopyOnWriteArrayList<Message>();

    public UserMessages() {
    }

    public void addInfo(String text) {
        messages.add(new Message(INFO, text, null));
    }

    public void addWarning(String text) {
        messages.add(new Message(WARNING, text, null));
    }

    public void addError(String text) {
        messages.add(new Message(ERROR, text, null));
    }

    public void addError(String text, Throwable exception) {
        messages.add(new Message(ERROR, text, exception));
    }

    /**
     * Prints the messages as an HTML fragment: the title, then one row per message.
     *
     * @param out where to print
     * @param title heading, printed as given (it may hold HTML)
     * @param showEmpty whether to print the heading and a "no messages" line when there are no
     * messages; otherwise nothing is printed then
     */
    public void print(PrintWriter out, String title, boolean showEmpty) {
        if (messages.isEmpty() && !showEmpty) {
            return;
        }
        out.print("<br/><b>");
        out.print(title);
        out.print("</b><br/>");
        if (messages.isEmpty()) {
            out.print("&nbsp;&nbsp;&nbsp;No messages<br/>");
            return;
        }
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        out.print("<table>");
        for (Message message : messages) {
            out.print("<tr><td>&nbsp;&nbsp;&nbsp;</td><td>");
            out.print(format.format(message.time));
            out.print("</td><td>");
            if (message.level == ERROR) {
                out.print("<font color=\"red\">");
            } else if (message.level == WARNING) {
                out.print("<font color=\"#c06000\">");
            } else {
                out.print("<font>");
            }
            out.print(message.level);
            out.print("</font></td><td>");
            out.print(escape(message.text));
            // the exception and its causes, one line each
            for (Throwable cause = message.exception; cause != null; cause = cause.getCause() == cause ? null : cause.getCause()) {
                out.print("<br/>&nbsp;&nbsp;");
                out.print(escape(cause.toString()));
            }
            out.print("</td></tr>");
        }
        out.print("</table>");
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        final StringBuilder buf = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '&': buf.append("&amp;"); break;
                case '"': buf.append("&quot;"); break;
                default: buf.append(c);
            }
        }
        return buf.toString();
    }
}
