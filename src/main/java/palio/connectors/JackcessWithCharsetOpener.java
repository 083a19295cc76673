package palio.connectors;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import io.github.spannm.jackcess.Database;
import io.github.spannm.jackcess.DatabaseBuilder;
import io.github.spannm.jackcess.DateTimeType;

import net.ucanaccess.jdbc.IJackcessOpenerInterface;

/**
 * Opener UCanAccess uses for the UcanaccessConnector's databases (named in its URL): opens the
 * Access file with the text charset given by the connection's <code>charset</code> property, or
 * with the charset Jackcess detects when none is given.
 */
public class JackcessWithCharsetOpener implements IJackcessOpenerInterface {

    public Database open(File file, String password) throws IOException {
        return open(file, password, null);
    }

    public Database open(File file, String password, Charset charset) throws IOException {
        DatabaseBuilder builder = new DatabaseBuilder().withFile(file).withAutoSync(false);
        if (charset != null)
            builder = builder.withCharset(charset);
        Database db = builder.open();
        // UCanAccess reads and writes date columns as LocalDateTime.
        db.setDateTimeType(DateTimeType.LOCAL_DATE_TIME);
        return db;
    }
}
