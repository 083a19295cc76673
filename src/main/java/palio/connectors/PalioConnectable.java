package palio.connectors;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.PalioException;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

/**
 * Provide functionality to connect with Palio-supporting data source
 */
public interface PalioConnectable extends SQLConnectable, DedicatedConnectionSupport {
    /**
     * Updates database. Creates all needed tables, views, sequencers, etc.
     * 
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void updateDatabase(Properties props) throws PalioException;
    
    /**
     * This is helper method responsible for creating/updating database for given module, defined by give script factory.
     * @param initial true if the database is a new one (initiated)
     * @param moduleCode
     * @param moduleVersion
     * @param scriptFactory
     */
    public void createOrUpdateDatabaseForModule(boolean initial, String moduleCode, String moduleVersion, AutomaticScriptFactory scriptFactory);

    /**
     * Gets tree type.
     * 
     * @param id
     *                id of TMT you are looking for
     * @return returns PTreeType
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PTreeType getTreeType(final Long id) throws PalioException;

    /**
     * Gets all pages.
     * 
     * @return returns all pages
     */
    public Collection<PPage> getAllPages() throws PalioException;

    /**
     * Gets page.
     * 
     * @param id
     *                id of page you are looking for
     * @return returns PPage object, filled with current value
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PPage getPage(final Long id) throws PalioException;

    /**
     * Updates (uptodates) page visiting stats.
     * 
     * @param pageId
     *                page id to update
     * @param userId
     *                user id
     * @param visitingTime
     *                visiting time
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void visitingPage(final Long pageId, final Long userId, final Date visitingTime) throws PalioException;

    /**
     * Gets all objects (those objects from user homes, which are not to copy
     * from folder/public, but own ones).
     * 
     * @return returns all objects
     */
    public Collection<PObject> getAllObjects() throws PalioException;

    /**
     * Gets Object.
     * 
     * @param id
     *                id of object you are looking for
     * @return returns PObject object, filled with current value
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PObject getObject(final Long id) throws PalioException;

    /**
     * Gets all media
     * 
     * @return returns all media
     * @exception PalioException
     *                Palio exception, if failed
     */
    public Collection<PMedia> getAllMedia() throws PalioException;

    /**
     * Gets Media.
     * 
     * @param id
     *                id of media you are looking for
     * @return returns PMedia object, filled with current value
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PMedia getMedia(final Long id) throws PalioException;

    /**
     * Gets mima type. This is the implementation of mechanism, which according
     * to MIME type determines class to use (if not actually) for processing of
     * the data.
     * 
     * @param id
     *                id of MIME Type
     * @return returns PMimeType
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PMimeType getMimeType(final Long id) throws PalioException;

    /**
     * Gets all roles.
     * 
     * @param regionConnector
     *                connector, which will be used for region
     * @return returns all roles in data source
     * @exception PalioException
     *                Palio exception, if failed
     */
    public Collection<PRole> getAllRoles(final Connector regionConnector) throws PalioException;

    /**
     * Gets role.
     * 
     * @param id
     *                id of role you are looking for
     * @param regionConnector
     *                connector, which will be used for region
     * @return returns PRole
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PRole getRole(final Long id, final Connector regionConnector) throws PalioException;

    /**
     * Gets role.
     * 
     * @param code
     *                code of role you are looking for
     * @param regionConnector
     *                connector, which will be used for region
     * @return returns PRole
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PRole getRole(final String code, final Connector regionConnector) throws PalioException;

    /**
     * Adds role to given user, for given or all (null) region for given date.
     * 
     * @param userId
     *                id of user to whom role will be added
     * @param roleId
     *                id of role which is added
     * @param regionId
     *                id of region where given role is added
     * @param date
     *                date since when the user has that role
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void addRoleToUser(final Long userId, final Long roleId, final Long regionId, final Date date) throws PalioException;

    /**
     * Removes given role from given user for given region.
     * 
     * @param userId
     *                id of user from which role is removed
     * @param roleId
     *                id of removed role
     * @param regionId
     *                id of regionId from which role is removed
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void removeRoleFromUser(final Long userId, final Long roleId, final Long regionId) throws PalioException;

    /**
     * Gets all privs. Privileges are defined as combination of three descriptors: READ, WRITE and EXECUTE.
     * ALL means, that one is eligible for privilege if at least one of the above is true. NOT means,
     * that the given priv disallows for this access and it is thus opposite to STD priv AUX privs are assigned to ALL connector 
     * 
     * @return all privs in data source
     * @exception PalioException
     *                Palio exception, if failed
     */
    public Collection<PPriv> getAllPrivs() throws PalioException;

    /**
     * Gets priv.
     * 
     * @param id
     *                id of priv you are looking for
     * @return returns PPriv object
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PPriv getPriv(final Long id) throws PalioException;

    /**
     * Gets priv.
     * 
     * @param code
     *                code of priv you are looking for
     * @return returns PPriv object
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PPriv getPriv(final String code) throws PalioException;

    /**
     * Gets region.
     * 
     * @param id
     *                id of region you are looking for
     * @param regionConnector
     *                connector, which will be used for region
     * @return returns PRegion
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PRegion getRegion(final Long id, final Connector regionConnector) throws PalioException;

    /**
     * Gets region.
     * 
     * @param code
     *                code of region you are looking for
     * @param regionConnector
     *                connector, which will be used for region
     * @return returns PRegion
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PRegion getRegion(final String code, final Connector regionConnector) throws PalioException;

    /**
     * Gets user.
     * 
     * @param id
     *                id of user you are looking for
     * @param userConnector
     *                connector, which will be used for user
     * @return returns PUser
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PUser getUser(final Long id, final Connector userConnector) throws PalioException;

    /**
     * Gets user.
     * 
     * @param login
     *                login of user you are looking for
     * @param userConnector
     *                connector, which will be used for user
     * @return returns PUser
     * @exception PalioException
     *                Palio exception, if failed
     */
    public PUser getUser(final String login, final Connector userConnector) throws PalioException;

    /**
     * Gets users.
     * 
     * @param userConnector
     *                connector, which will be used for user
     * @return returns all users in data source
     * @exception PalioException
     *                Palio exception, if failed
     */
    public Collection getUsers(final Connector userConnector) throws PalioException;

    /**
     * Add user wit given properties.
     * 
     * @param id
     *                user id (assigned earlier by getFreeUserID())
     * @param login
     *                (unique) login
     * @param password
     *                (encrypted) password
     * @param passwordChangeDate
     *                when password was changed, null if never changed (now)
     * @param lockedTo
     *                locked to, null if not locked
     * @param regionId
     *                region id of user (used for processing)
     * @param wantedRoleId
     *                wanted to take this role
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void addUser(final Long id, final String login, final byte[] password, final Date passwordChangeDate,
            final Date lockedTo, final Long regionId, final Long wantedRoleId) throws PalioException;

    /**
     * Updates user.
     * 
     * @param id
     *                id of user to update
     * @param login
     *                new login
     * @param newUser
     *                data from other user - here src and dst user are the same
     *                and thus no user id is available
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void updateUser(final Long id, final String login, final Object newUser) throws PalioException;

    /**
     * Removes user.
     * 
     * @param id
     *                id of user to remove
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void removeUser(final Long id) throws PalioException;
    
    /**
     * Locks user.
     * 
     * @param id
     *                id of user to lock
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void lockUser(final Long id) throws PalioException;
    
    /**
     * Unlocks user.
     * 
     * @param id
     *                id of user to unlock
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void unlockUser(final Long id) throws PalioException;
    
    /**
     * Gets free user id.
     * 
     * @return returns infamous id for PUser user
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public Long getFreeUserID() throws PalioException;

    /**
     * Gets session.
     * 
     * @param id
     *                id of session you are looking for
     * @param sessionConnector
     *                session connector (as there are separate)
     * @return returns PSession
     */
    public PSession getSession(final Long id, final Connector sessionConnector) throws PalioException;

    /**
     * Gets free session id.
     * 
     * @return returns infamous id for PSession user
     * @exception PalioException
     *                Palio exception, if failed
     */
    public Long getFreeSessionID() throws PalioException;

    /**
     * Put session to  database (session connector).
     * 
     * @param newSession
     *                session to put
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void putSession(PSession newSession) throws PalioException;

    /**
     * Sets (actualizes) user for session (place where we resolve homes).
     * 
     * @param session
     *                session to activate
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void setUserSession(PSession session) throws PalioException;

    /**
     * Set (actualizes) region for session.
     * 
     * @param session
     *                session to activate
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void setSessionRegion(PSession session) throws PalioException;

    /**
     * Activates given session. That is to updates last access & set it as
     * running & login the user.
     * 
     * @param id
     *                session to activate
     * @param date
     *                activation date
     * @exception PalioException
     *                Palio exception, if failed
     */
    public void activateSession(Long id, final Date date) throws PalioException;

    /**
     * Updates session params. <i>Not in transaction!</i>
     * 
     * @param session
     *                session which params we have to update
     * @param key
     *                parameter key
     * @param newInfo
     *                new inforamtion for parameter
     * @exception PalioException
     *                Palio exception, if failed
     * @see #addSessionParam(PSession, String, Object)
     */
    public void updateSessionParam(PSession session, String key, Object newInfo) throws PalioException;

    /**
     * Adds session params.
     * 
     * @param session
     *                session whose params we have to add
     * @param key
     *                parameter key which should be added to session
     * @param newInfo
     *                new info of added session
     * @exception PalioException
     *                Palio exception, if failed
     * @see #updateSessionParam(PSession, String, Object)
     */
    public void addSessionParam(PSession session, String key, Object newInfo) throws PalioException;

    /**
     * Closes given session.
     * 
     * @param session
     *                to close
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void closeSession(PSession session) throws PalioException;

    /**
     * Get all rolesList.
     * 
     * @return returns all rolesList
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public LinkedList getRolesList() throws PalioException;

    /**
     * Gets free role ID.
     * 
     * @return returns infamous id for PRole
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public Long getFreeRoleID() throws PalioException;

    /**
     * Create new role with given name
     * 
     * @param newID
     *                id of new row
     * @param roleName
     *                name of new row
     * @param roleDescription
     *                description of new object
     * @param roleCode
     *                code of the role (should be unique)
     * @param parentId
     *                id of parent role
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void createRole(Long newID, String roleName, String roleDescription, String roleCode, Long parentId) throws PalioException;

    /**
     * Create new role with given name
     * 
     * @param newID
     *                id of new row
     * @param roleName
     *                name of new row
     * @param roleDescription
     *                description of new object
     * @param roleCode
     *                code of the role (should be unique)
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void createRole(Long newID, String roleName, String roleDescription, String roleCode) throws PalioException;

    /**
     * Update specified row
     * 
     * @param id
     *                id of row to update
     * @param newName
     *                new name of the row
     * @param newDescription
     *                new description
     * @param newCode
     *                new code
     * @param parentId
     *                new parent role
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void updateRole(Long id, String newName, String newDescription, String newCode, Long parentId) throws PalioException;

    /**
     * Deletes the specified role
     * 
     * @param roleId
     *                id of role to delete
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void deleteRole(Long roleId) throws PalioException;

    /**
     * Gets all privs.
     * 
     * @return returns all priv descriptions
     */
    public LinkedList getPrivsList() throws PalioException;

    /**
     * Gets all privs for a specified role.
     * 
     * @param roleId
     *                id of specified role
     * @return returns all priv descriptions
     */
    public LinkedList getRolePrivs(Long roleId) throws PalioException;

    /**
     * Gets list for given user id. The raw LinkedList leaves the element type to the
     * implementation.
     */
    public LinkedList getRolesRegionsForUser(Long userID) throws PalioException;

    /**
     * Gets free priv id.
     * 
     * @return returns infamous id for PPriv
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public Long getFreePrivID() throws PalioException;

    /**
     * Create new priv with given params and assigned to ALL connector
     * 
     * @param id
     *                id of priv
     * @param typeId
     *                id of priv type
     * @param code
     *                code of priv - same for all connectors
     * @param name
     *                new for particular connector
     * @param description
     *                description of new object for particular connector
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void createPriv(Long id, Long typeId, String code, String name, String description) throws PalioException;

    /**
     * Delete specified row
     * 
     * @param privId
     *                id of priv to delete
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void deletePriv(Long privId) throws PalioException;

    /**
     * Assign existing priv to specified role
     * 
     * @param privId
     *                id of priv to add
     * @param roleId
     *                id of role to add priv
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void addPrivToRole(Long privId, Long roleId) throws PalioException;

    /**
     * Remove priv from specified role
     * 
     * @param privId
     *                id of AUX priv to remove
     * @param roleId
     *                id of role to remove priv
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void remPrivFromRole(Long privId, Long roleId) throws PalioException;

    /**
     * Add access priv to specified role and page
     * 
     * @param privId
     *                id of AUX priv to add
     * @param pageId
     *                id of page to add priv
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void addAccessPrivToPage(Long privId, Long pageId) throws PalioException;

    /**
     * Remove priv from specified page and accressPriv id
     * 
     * @param privId
     *                id of access priv to remove
     * @param pageId
     *                id of page to remove priv
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void delAccessPrivFromPage(Long privId, Long pageId) throws PalioException;

    /**
     * Create new unit record.
     * 
     * @param newId
     *                id of new region
     * @param code
     *                code of the region (should be unique)
     * @param name
     *                region name
     * @param parentId
     *                parent region id
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void createRegion(Long newId, String code, String name, Long parentId) throws PalioException;

    /**
     * Delete region record.
     * 
     * @param regionId
     *                region id should be deleted
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void deleteRegion(Long regionId) throws PalioException;

    /**
     * Gets free region id.
     * 
     * @return returns infamous id for PRegion
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public Long getFreeRegionID() throws PalioException;

    /**
     * Put media to database.
     * 
     * @param media
     *                media to put
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void putMedia(final PMedia media) throws PalioException;
    
    /**
     * Put object to database.
     * 
     * @param object
     *                object to put
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void putObject(final PObject object) throws PalioException;

    /**
     * Updates object MD5 sum
     * 
     * @param objectId
     *                objectId to update
     * @param newMD5sum
     *                new MD5 sum
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void updateObjectMD5(final Long objectId, final String newMD5sum) throws PalioException;
    
    /**
     * Loads config. Loads config site-wide.
     * 
     * @return properties
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public Properties loadConfig() throws PalioException;

    /**
     * Load all static data connectors.
     * 
     * @param connectorsList
     *                to which all data should be added
     * @param backupConnectorsList
     *                of all locks
     * @exception PalioException
     *                  Palio exception, if failed
     */
    public void loadConnectors(Map<String, Connector> connectorsList, Map<String, Connector> backupConnectorsList) throws PalioException;

    /**
     * Sets (updates) some config value
     * 
     * @param key
     *                config key to set
     * @param value
     *                new value to set to
     * @throws PalioException
     *                 thrown, if failed
     */
    public void setConfig(String key, String value) throws PalioException;
}
