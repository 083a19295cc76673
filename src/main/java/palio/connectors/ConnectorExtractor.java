/*
 * Static helpers that read a connector's URL and login properties and move SQL connections between
 * callers and the connector that owns them. putConnection hands a connection back to the connector
 * it reports as its owner.
 */
package palio.connectors;

import java.sql.Connection;
import java.util.Properties;

import palio.PalioException;

public class ConnectorExtractor
{
    public static final String    PROPERTY_URL      = "url";
    public static final String    PROPERTY_USERNAME = "user";
    public static final String    PROPERTY_PASSWORD = "password";


    public static String getUrl( Connector connector )
    {
        return connector.url;
    }

	public static String getUser( Connector connector )
	{
	    Properties properties = connector.properties;
	    return properties.getProperty( PROPERTY_USERNAME );
	}

	public static String getPasswd( Connector connector )
	{
	    Properties properties = connector.properties;
	    return properties.getProperty( PROPERTY_PASSWORD );
	}

	/**
	 * Accepts any object, including null. Anything that is not an SQLConnection yields null rather
	 * than an exception, so the caller must check the result.
	 */
	public static Connection getConnection( Object sqlConnection )
	{
		if( sqlConnection instanceof SQLConnection )
			return ((SQLConnection)sqlConnection).getConnection();
		else
			return null;
	}

	public static SQLConnection getConnection( SQLConnector sqlConnector ) throws PalioException
	{
		return (SQLConnection)sqlConnector.getConnection();
	}

	/**
	 * Null and values that are not an SQLConnection are silently ignored. Any other value is
	 * passed to putConnection on the connector it reports as its owner.
	 */
	public static void putConnection( Object sqlConnection )
	{
		if( sqlConnection instanceof SQLConnection )
			((SQLConnection)sqlConnection).getConnector().putConnection((SQLConnection)sqlConnection);
	}

}
