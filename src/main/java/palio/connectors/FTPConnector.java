package palio.connectors;

import groovy.lang.Closure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import palio.PalioException;

public class FTPConnector extends PooledConnector
{
	public static final int DEFAULT_REFRESH_INTERVAL = 10*60*1000;  // 10 min

    /**
     * getFileType maps these values to the commons-net file type constants; storeFile treats a
     * null value as ASCII.
     */
    public static enum FileType
    {
        ASCII,EBCDIC,BINARY,LOCAL
    }

    protected static boolean acceptsURL( String URL )
    {
    	return URL.startsWith( "ftp://" );
    }

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String transferType;
    /**
     * Null when no timeout property is given, in which case the client keeps its built-in
     * timeouts.
     */
    private final Integer timeout;

    public FTPConnector( String url, Properties properties )
    {
    	super( url, properties );
    	String[] splitted = url.split( "[:/]" );
    	host = splitted[3];
        String authority = url.substring( url.indexOf( "//" ) + 2 ).split( "/" )[0];
        port = ( authority.indexOf( ':' ) >= 0 ) ? Integer.parseInt( authority.substring( authority.indexOf( ':' ) + 1 ) ) : 21;
        user = properties.getProperty( "user" );
        password = properties.getProperty( "password" );
        transferType = properties.getProperty( "transferType" );
        // Parsed eagerly, so a non-numeric timeout makes construction fail with
        // NumberFormatException.
        timeout = properties.containsKey( "timeout" ) ? Integer.parseInt( properties.getProperty("timeout") ) : null;
        // refreshInterval is inherited; when it is zero, the ten-minute default in milliseconds is
        // used instead.
        if( refreshInterval == 0 ) refreshInterval = DEFAULT_REFRESH_INTERVAL;
    }

    @Override
    public String info()
    {
        StringBuilder s = new StringBuilder( 256 );
        info( s );
        return s.toString();
    }

    /**
     * Appends an HTML table cell holding the host after whatever the inherited info wrote.
     */
    @Override
    protected void info( StringBuilder s )
    {
        super.info( s );
        s.append( "<td>&nbsp;" ).append( host ).append( ")&nbsp;</td>" );
    }

    /**
     * When conn is given, the new client is installed into that existing pooled object, which is
     * then returned; otherwise a new FTPConnection is created. In both cases the client has passed
     * the greeting reply check and the login before it is returned.
     */
    @Override
    protected PooledConnection newConnection( PooledConnection conn ) throws PalioException
    {
        FTPClient ftp = new FTPClient();
        // The one configured value is used for the connect, data and default timeouts, and is
        // applied before connect so connection setup is covered too.
        if ( timeout != null )
        {
            ftp.setConnectTimeout( timeout );
            ftp.setDataTimeout( timeout );
            ftp.setDefaultTimeout( timeout );
        }
        // Turns off the client's check that data connections come from the same host as the
        // control connection.
        ftp.setRemoteVerificationEnabled( false );
        ftp.setBufferSize(2048);
        // Connect to FTP Server
        try
        {
            log( "Trying to connect..." );
            ftp.connect( host, port );
            int reply = ftp.getReplyCode();
            // A greeting reply that is not a positive completion counts as a refusal. The client
            // is disconnected before the throw so no open socket is left behind.
            if ( !FTPReply.isPositiveCompletion( reply ) )
            {
                logError( ftp.getReplyString() );
                ftp.disconnect();
                log( ftp.getReplyString() );
                throw new PalioException( "FTP server refused connection. " + ftp.getReplyString() );
            }
            log( ftp.getReplyString() );
        }
        catch ( IOException ex )
        {
            // A half-open socket is closed quietly, and the original IOException is the one that
            // is logged and wrapped.
            if ( ftp.isConnected() )
            {
                try
                {
                    ftp.disconnect();
                }
                catch ( IOException f )
                {
                }
            }
            logError( "Could not connect to server", ex );
            throw new PalioException( "Could not connect to server", ex );
        }

        try
        {
            log( "Trying to login..." );
            // A rejected login logs out and disconnects before throwing, so a client that failed
            // login is never returned to the pool.
            if ( !ftp.login( user, password ) )
            {
                logError( ftp.getReplyString() );
                ftp.logout();
                log( ftp.getReplyString() );
                ftp.disconnect();
                throw new PalioException( "Could not login to server" );
            }
            log( ftp.getReplyString() );
            // A missing or unrecognized transferType leaves the client in its default data
            // connection mode.
            if ( "ACTIVE".equals( transferType ) )
            {
                ftp.enterLocalActiveMode();
                log( ftp.getReplyString() );
            }
            else if ( "PASSIVE".equals( transferType ) )
            {
                ftp.enterLocalPassiveMode();
                log( ftp.getReplyString() );
            }

            if( conn != null )
            {
            	((FTPConnection)conn).init( ftp );
            	return conn;
            }
            else
            {
            	return new FTPConnection( this ).init( ftp );
            }
        }
        catch ( IOException e )
        {
        	// An I/O failure during login or mode setup disconnects quietly and is reported
        	// through the log configuration's exception.
        	try { if ( ftp.isConnected() ) ftp.disconnect(); } catch ( IOException f ) {}
        	throw getLogConfiguration().createException( e );
        }
    }

    /**
     * Sends NOOP on a pooled client. A negative reply is only logged, while an IOException
     * propagates to the caller.
     */
    @Override
    void refreshConnection( PooledConnection connection ) throws Exception
    {
    	logDebug( "Trying to refresh..." );
        FTPClient ftp = ((FTPConnection)connection).getClient();
    	if( ftp.sendNoOp() )
    		logDebug( "Refresh successful");
    	else
            logError( "Unable to refresh." + ftp.getReplyString() );
    }

    /**
     * Downloads remotePath into localPath. Before the single retry, the output file is reopened
     * without append, so the second download overwrites any partial first one.
     */
    public void retriveFile( String remotePath, String localPath ) throws PalioException
    {
        FTPConnection conn = null;
        BufferedOutputStream os = null;
        try
        {
            conn = (FTPConnection)getConnection();
            os = new BufferedOutputStream(new FileOutputStream( localPath ) );
            if( !conn.getClient().retrieveFile( remotePath, os ) ) throw new PalioException( "Error while retrieving file. " + conn.getClient().getReplyString() );
        }
        catch ( Exception ex )
        {
            // reconnect receives the failed connection and its cause. A null result ends the
            // operation with Reconnect failed.
            conn = (FTPConnection)reconnect( conn, ex );
            try
            {
                if( conn == null ) throw new PalioException( "Reconnect failed" );
                if( os != null ) try { os.close(); } catch( IOException e ) {}
                os = new BufferedOutputStream( new FileOutputStream( localPath ) );
                if( !conn.getClient().retrieveFile( remotePath, os ) ) throw new PalioException( "Error while retrieving file. " + conn.getClient().getReplyString() );
            }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
            try { if( os != null ) os.close(); }
            catch(IOException e) {}
            putConnection( conn );
        }
    }

    /**
     * Uploads localPath to remotePath using the given file type. The local file is opened and
     * measured before any connection is borrowed, so a missing file fails at once.
     */
    public void storeFile( String remotePath, String localPath, FileType fileType ) throws PalioException
    {
        FTPConnection connection = null;

        int fileSize;
        BufferedInputStream is;
        try
        {
            File file = new File( localPath );
            fileSize = (int)file.length();
            is = new BufferedInputStream( new FileInputStream( localPath ) );
        }
        catch ( FileNotFoundException ex )
        {
        	logError( "Store file exception", ex );
            throw new PalioException( ex );
        }

        try
        {
            connection = (FTPConnection)getConnection();
            storeFileInternal( connection.getClient(), is, fileSize, fileType, remotePath );
        }
        catch (FileNotFoundException ex)
        {
        	throw getLogConfiguration().createException( ex );
        }
        catch ( Exception ex )
        {
        	connection = (FTPConnection)reconnect( connection, ex );
            try
            {
                if( connection == null ) throw new PalioException( "Reconnect failed" );
                // The first attempt may have consumed part of the stream, so it is closed and the
                // file reopened to send from the first byte again.
                try { is.close(); } catch ( IOException f ) {}
                is = new BufferedInputStream( new FileInputStream( localPath ) );
                storeFileInternal( connection.getClient(), is, fileSize, fileType, remotePath );
            }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
            try { is.close(); } catch ( IOException f ) {}
            putConnection( connection );
        }
    }

    /**
     * Sets the transfer type, then asks the server to reserve fileSize bytes. The stream is sent
     * only if that succeeds, and a false from allocate or from storeFile becomes a PalioException.
     */
    private void storeFileInternal( FTPClient ftp, InputStream is, int fileSize, FileType fileType,  String remotePath )
    	throws PalioException, IOException
    {
     	ftp.setFileType( getFileType( fileType ) );
        if ( ftp.allocate(fileSize) )
        {
            boolean status = ftp.storeFile( remotePath, is );
            if ( !status )
                throw new PalioException( "Error while storing file. " + ftp.getReplyString() );
        }
        else
            throw new PalioException( "Not enough free space on FTP Server" );
    }

    /**
     * Null selects ASCII. The default branch is reached only for an enum constant that has no case
     * here.
     */
    private int getFileType( FileType fileType ) throws PalioException
    {
    	if (fileType == null)
            return FTP.ASCII_FILE_TYPE;
        switch ( fileType )
        {
        case ASCII:
            return FTP.ASCII_FILE_TYPE;
        case BINARY:
            return FTP.BINARY_FILE_TYPE;
        case EBCDIC:
            return FTP.EBCDIC_FILE_TYPE;
        case LOCAL:
            return FTP.LOCAL_FILE_TYPE;
        default:
        	throw getLogConfiguration().createException( new IllegalArgumentException("Invalid file type") );
        }
    }

    /**
     * Keeps only the name of each entry that LIST returns for remotePath, in the order the server
     * sends them.
     */
    private static String[] listFilesInternal( FTPClient client, String remotePath ) throws IOException
    {
        FTPFile[] files = client.listFiles( remotePath );
        String[] rslt = new String[files.length];
        for ( int i = 0; i < rslt.length; i++ )
        {
            rslt[i] = files[i].getName();
        }
        return rslt;
    }

    /**
     * When fullPath is true, the server's NLST names are returned as sent; otherwise LIST entries
     * are cut down to bare names. A null name list becomes an empty array after the connection is
     * returned.
     */
    public String[] listFiles( String remotePath, Boolean fullPath ) throws PalioException
    {
        FTPConnection conn = null;
        String[] fileTable;
        try
        {
            conn =(FTPConnection)getConnection();
            if ( fullPath )
                fileTable = conn.getClient().listNames( remotePath );
            else
                fileTable = listFilesInternal( conn.getClient(), remotePath );
        }
        catch ( Exception ex )
        {
            conn = (FTPConnection)reconnect( conn, ex );
            try
            {
                if( conn == null ) throw new PalioException( "Reconnect failed" );

                if ( fullPath )
                    fileTable = conn.getClient().listNames( remotePath );
                else
                    fileTable = listFilesInternal( conn.getClient(), remotePath );
            }
            catch ( IOException ex1 )
            {
            	throw getLogConfiguration().createException( ex1 );
            }
        }
        finally
        {
        	putConnection( conn );
        }

        if ( fileTable == null )
            fileTable = new String[0];
        return fileTable;
    }


    /**
     * Only exceptions trigger the reconnect and retry. The client's boolean result is not
     * inspected, so the method returns normally whatever that result is.
     */
    public void deleteFile( String remotePath ) throws PalioException
    {
        FTPConnection conn = null;
        try
        {
            conn = (FTPConnection)getConnection();
            conn.getClient().deleteFile( remotePath );
        }
        catch ( Exception ex )
        {
            conn = (FTPConnection)reconnect( conn, ex );
            try { if( conn == null ) throw new PalioException( "Reconnect failed" ); conn.getClient().deleteFile( remotePath ); }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
        	putConnection( conn );
        }
    }

    /**
     * Uses the same borrow, retry-once and return pattern as deleteFile, here for a rename on the
     * server.
     */
    public void renameFile( String remotePathFrom, String remotePathTo )  throws PalioException
    {
        FTPConnection conn = null;
        try
        {
            conn = (FTPConnection)getConnection();
            conn.getClient().rename( remotePathFrom, remotePathTo );
        }
        catch ( Exception ex )
        {
            conn = (FTPConnection)reconnect( conn, ex );
            try { if( conn == null ) throw new PalioException( "Reconnect failed" ); conn.getClient().rename( remotePathFrom, remotePathTo ); }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
        	putConnection( conn );
        }
    }

    /**
     * Uses the same pattern for removing a remote directory; the client's result is again not
     * inspected.
     */
    public void removeDirectory( String remotePath ) throws PalioException
    {
        FTPConnection conn = null;
        try
        {
            conn = (FTPConnection)getConnection();
            conn.getClient().removeDirectory( remotePath );
        }
        catch ( Exception ex )
        {
            conn = (FTPConnection)reconnect(conn, ex );
            try { if( conn == null ) throw new PalioException( "Reconnect failed" ); conn.getClient().removeDirectory( remotePath ); }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
        	putConnection( conn );
        }
    }

    public void makeDirectory( String remotePath ) throws PalioException
    {
        FTPConnection conn = null;
        try
        {
            conn = (FTPConnection)getConnection();
            conn.getClient().makeDirectory( remotePath );
        }
        catch ( Exception ex )
        {
            conn = (FTPConnection)reconnect(conn, ex );
            try { if( conn == null ) throw new PalioException( "Reconnect failed" ); conn.getClient().makeDirectory( remotePath ); }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
        	putConnection( conn );
        }
    }

    /**
     * The LIST of the path must return exactly one entry. Two or more entries are rejected as an
     * invalid argument, and zero entries mean File not found.
     */
    private static long getFileSizeInternal( FTPClient client, String remotePath ) throws PalioException, IOException
    {
        FTPFile[] files = client.listFiles( remotePath );
        if ( files.length > 1 )
        {
            throw new PalioException( "Invalid argument passed. Only single files allowed" );
        }
        else if ( files.length == 0 )
            throw new PalioException( "File not found" );
        FTPFile file = files[0];
        return file.getSize();
    }

    /**
     * On success the method returns from inside the try, so the trailing return only delivers the
     * size obtained by the retry.
     */
    public long getFileSize( String remotePath ) throws PalioException
    {
    	long size = 0;
        FTPConnection conn = null;
        try
        {
            conn = (FTPConnection) getConnection();
            size = getFileSizeInternal( conn.getClient(), remotePath );
            return size;
        }
        catch ( Exception ex )
        {
            conn = (FTPConnection) reconnect(conn, ex);
            try { if( conn == null ) throw new PalioException( "Reconnect failed" );size = getFileSizeInternal( conn.getClient(), remotePath );  }
            catch ( IOException ex1 ) { throw getLogConfiguration().createException( ex1 ); }
        }
        finally
        {
        	putConnection( conn );
        }
        return size;
    }

    /**
     * Runs a Groovy closure with the raw FTPClient of a borrowed connection and returns the
     * closure's result. Only a failure whose cause is an IOException gets a reconnect and one
     * retry; any other failure is wrapped at once.
     */
    public Object execute( Closure commands ) throws PalioException
    {
        // The connection is borrowed outside the try, so a failure here propagates directly
        // without a retry.
        FTPConnection connection = (FTPConnection)getConnection();
        FTPClient ftp = connection.getClient();
        try
        {
            return commands.call( ftp );
        }
        catch(Exception ex)
        {
            // The failure is judged by its cause, not by its own type. A cause that is not an
            // IOException is wrapped immediately, with no reconnect.
            if(!(ex.getCause() instanceof IOException))
            	throw new PalioException( ex );
            connection = (FTPConnection)reconnect( connection, ex.getCause() );
            try { ftp = connection.getClient(); return commands.call( ftp ); } catch(Exception ex1) { logError( "Error while executing", ex ); throw new PalioException( "Error while executing", ex1 ); }
        }
        finally
        {
        	// The connection goes back to the pool only while its client is still connected; a
        	// disconnected one is not returned.
        	if( ftp.isConnected() )
        		putConnection( connection );
        }
    }
}
