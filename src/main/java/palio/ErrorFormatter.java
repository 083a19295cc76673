/*
 * Renders error messages as HTML. The built-in HTML_STYLE writes a bold, timestamped line with the
 * message. It then adds either the exception's string form in parentheses or its full stack trace,
 * which printStackTrace turns into lines separated by br tags.
 */
package palio;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class ErrorFormatter {

    /**
     * Writes the error message and exception details to the given writer.
     */
    public abstract void writeError(PrintWriter out, String message, Object exception) throws IOException;

    public static final ErrorFormatter HTML_STYLE = new ErrorFormatter() {
        @Override
        public void writeError(PrintWriter out, String message, Object exception) throws IOException {
            out.println("<br/><b>");
            out.print("ERROR - ");
            // Day, month and four-digit year, then the hour without a leading zero. A new
            // SimpleDateFormat is made per call, so no instance is shared between threads.
            out.print(new SimpleDateFormat("dd-MM-yyyy H:mm").format(new Date()));
            out.print(" : ");
            out.print(message);
            out.print("</b><br/>");
            out.println();
            if (exception != null) {
                // Non-Throwable objects and SQLExceptions print their toString in parentheses;
                // every other Throwable gets the full trace.
                if (!(exception instanceof Throwable) || exception instanceof SQLException) {
                    out.print(" (");
                    out.print(exception);
                    out.print(")");
                } else {
                    printStackTrace(out, (Throwable) exception);
                }
            }
            out.println("<br/>");
        }
    };

    public static void printStackTrace(PrintWriter out, Throwable ex) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.close();
        String trace = writer.getBuffer().toString();
        int start = 0;
        int end;
        // Each newline becomes a br tag. A trace ending in "\n" leaves an empty last piece, so the
        // output still ends with a single br tag. A carriage return from a "\r\n" separator stays
        // in the text.
        while ((end = trace.indexOf('\n', start)) != -1) {
            out.print(trace.substring(start, end));
            out.print("<br/>");
            start = end + 1;
        }
        out.print(trace.substring(start));
        out.print("<br/>");
    }

}
