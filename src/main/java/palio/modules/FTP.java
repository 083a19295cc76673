package palio.modules;

import groovy.lang.Closure;

import jpalio.modules.PalioParam;

import palio.Instance;
import palio.connectors.FTPConnector;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Module for use the FTP protocol. This module is implemented in Java.
 *
 */
public class FTP extends palio.modules.core.Module {

    private static final String VERSION = "1.1.0";

    static {
        // Registers this class as the "ftp" module.
        palio.ModuleManager.registerModule("ftp", FTP.class, 2);
    }

    public FTP(Instance instance, java.util.Properties parameters){
        super(instance, parameters);
    } // end constructor

    /**
     * Module version.
     *
     * @return the module version.
     */
    public String getVersion(){

        return VERSION;

    } // end getVersion

    /**
     * Retrieve file from FTP server.
     */
    public void retriveFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, String localPath)
                            throws palio.PalioException {

        ((FTPConnector)instance.getConnector(connector)).retriveFile(remotePath, localPath);

    } // end retriveFile

    /**
     * Store file to FTP server.
     */
    public void storeFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, String localPath, String fileType)
                            throws palio.PalioException {
        ((FTPConnector)instance.getConnector(connector)).storeFile(remotePath, localPath,
                fileType == null ? null : FTPConnector.FileType.valueOf(fileType));

    } // end storeFile

    /**
     * Store file to FTP server.
     */
    public void storeFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, String localPath)
                            throws palio.PalioException {
        // With a null file type the connector receives null. In the four-argument form, a non-null
        // fileType must exactly match an FTPConnector.FileType constant name, otherwise valueOf
        // throws IllegalArgumentException.
        storeFile(connector, remotePath, localPath, null);
    } // end storeFile

    /**
     * List files on FTP server.
     */
    public String[] listFiles(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath, Boolean fullPath)
                            throws palio.PalioException {
        // The named connector must be an FTPConnector, or the cast throws ClassCastException. The
        // same holds for every method of this module.
        return ((FTPConnector)instance.getConnector(connector)).listFiles(remotePath, fullPath);
    } // end listFiles

    /**
     * List files on FTP server.
     */
    public String[] listFiles(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)
                            throws palio.PalioException {
        // Defaults to names without the full path.
        return listFiles(connector, remotePath, false);
    } // end listFiles

    /**
     * Deletes file from FTP server.
     */
    public void deleteFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)
                            throws palio.PalioException {
        ((FTPConnector)instance.getConnector(connector)).deleteFile(remotePath);
    } // end deleteFile

    /**
     * Renames file on FTP server.
     */
    public void renameFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePathFrom, String remotePathTo)
                            throws palio.PalioException {
        ((FTPConnector)instance.getConnector(connector)).renameFile(remotePathFrom, remotePathTo);
    } // end renameFile

    /**
     * Makes directory on FTP server.
     */
    public void makeDirectory(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)
                            throws palio.PalioException {
        ((FTPConnector)instance.getConnector(connector)).makeDirectory(remotePath);
    } // end makeDirectory

    /**
     * Removes directory on FTP server.
     */
    public void removeDirectory(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)
                            throws palio.PalioException {
        ((FTPConnector)instance.getConnector(connector)).removeDirectory(remotePath);
    } // end removeDirectory

    /**
     * Returns file size.
     */
    public Long getFileSize(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remotePath)
                            throws palio.PalioException {
        // The result comes straight from the connector; no conversion is done here.
        return ((FTPConnector)instance.getConnector(connector)).getFileSize(remotePath);
    } // end getFileSize

    /**
     * Executes FTP connector.
     *
     * @param connector FTP connector name
     * @param commands closure with commands
     * @return a result (value) returned by last expression in the closure
     */
    public Object execute(String connector, Closure commands) throws palio.PalioException {
        // The closure runs against the connector, and the value of its last expression is returned
        // unchanged.
        return ((FTPConnector)instance.getConnector(connector)).execute(commands);
    } // end execute

} // end class FTP
