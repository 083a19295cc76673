/*
 * Opens MS Access files through the UCanAccess JDBC driver, which is loaded by reflection once,
 * when the class is loaded; if it is missing, acceptsURL answers false. The constructor appends a
 * jackcessOpener parameter naming palio.connectors.JackcessWithCharsetOpener to every URL and
 * keeps the charset property.
 */
package palio.connectors;

import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 * MS Access connector which bases on UCanAccess
 *
 * Parameters:
 *    charset - charset of the database
 */
public class UcanaccessConnector extends SQLConnector {


    private static Driver connDriver;

    static {
        try {
            connDriver = (Driver) Class.forName("net.ucanaccess.jdbc.UcanaccessDriver").newInstance();
            Logger.info("Loaded Ucanaccess Driver.");
        } catch (ClassNotFoundException e) {
            Logger.info("No Ucanaccess Driver.");
        } catch (Exception e) {
            Logger.error("Ucanaccess Driver loading error: " + palio.modules.Error.stackTraceToString(e));
        }
    }

    public static final boolean acceptsURL(String URL) throws PalioException {
        try {
            return connDriver != null && connDriver.acceptsURL(URL);
        } catch(SQLException e) {
            throw new PalioException(e);
        }
    }
    
    private String charset;

    public UcanaccessConnector(String url, Properties properties) {
        // The opener parameter is appended before the URL reaches the superclass, so the inherited
        // connector only ever sees the extended URL.
        super(url +
             ";jackcessOpener=palio.connectors.JackcessWithCharsetOpener",
            properties);
        driver = connDriver;

        this.charset = properties.getProperty("charset");
    }

    public int getType() {
        return ACCESS;
    }    
}
