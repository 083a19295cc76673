/*
 * Maps the jPALIO core tables (pages, objects, media, privileges, roles, regions, users, sessions,
 * sequences, config and connectors) to the P* element objects and back, using the read, readLine,
 * write and fastRead helpers inherited from SQLConnector. Bulk loaders read a parent table into an
 * ID map and then attach link rows from a second query, while single-row getters throw
 * PalioException when readLine finds no row. New IDs come from a table-backed sequence in
 * P_SEQUENCES that getVirtualSequence reads and increments on a dedicated pooled connection. The
 * schema half creates or migrates tables: updateDatabase walks fixed version steps and then runs
 * the script factories from the stored version to the required one. LOB columns are written by
 * inserting an empty LOB and then filling it through writeLob when needWriteLob() asks for it.
 */
package palio.connectors;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import palio.Constants;
import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioException;
import palio.PalioServer;
import palio.Utils;
import palio.Version;
import palio.config.ConfigurationUtils;
import palio.connectors.schema.AutomaticScriptFactory;
import palio.connectors.schema.AutomaticScriptGenerator;
import palio.connectors.schema.ConstraintType;
import palio.connectors.schema.DatabaseSchema;
import palio.connectors.schema.SQLBatch;
import palio.connectors.schema.Table;
import palio.connectors.schema.TableColumnDataType;
import palio.connectors.schema.factories.DesignerScriptFactory;
import palio.connectors.schema.factories.PalioConfigScriptFactory;
import palio.connectors.schema.factories.PalioScriptFactory;
import palio.connectors.schema.factories.PalioUsersScriptFactory;
import palio.connectors.schema.factories.StandardTableFactory;
import palio.connectors.schema.generators.AbstractSQLGenerator;
import palio.modules.Util;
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

import pl.com.torn.jpalio.util.VersionUtils;

import torn.omea.utils.JavaUtils;

/**
 * SQLPalioConnector obside/sub(-classes/-interfaces), jak zaimplementowac connector to sql
 */
public abstract class SQLPalioConnector extends SQLConnector implements PalioConnectable, Constants {
    /**
     * Parsed from the connection property "UTF-8" and passed as the UTF-8 flag to the script
     * factories in updateDatabase, createUserTables and createOrUpdateDatabaseForModule;
     * createDatabase passes a literal true instead.
     */
    protected boolean utf8DB;

    /**
     * Produces the dialect-specific DDL used by the fixed migration steps in updateDatabase;
     * subclasses may swap it through setGenerator.
     */
    private AbstractSQLGenerator generator;

    /**
     * Instruction how to build SQL queries
     * @param url       JDBC URL for connection with database
     * @param props     properties for connnection. See JDBC Connection#getConnection(String, Properties)}
     * @param generator SQL version dependet SQL Builder
     */
    public SQLPalioConnector(String url, Properties props, AbstractSQLGenerator generator) {
        super(url, props);
        this.generator = generator;
        // props is dereferenced here, so a null props ends in a NullPointerException; a missing
        // "UTF-8" entry reaches parseBoolean as null.
        this.utf8DB = ConfigurationUtils.parseBoolean(props.getProperty("UTF-8"));
    }

    /**
     * Instruction how to build SQL queries
     */
    public AbstractSQLGenerator getGenerator() {
        return generator;
    }

    /**
     * Instruction how to build SQL queries
     */
    protected void setGenerator(AbstractSQLGenerator generator) {
        this.generator = generator;
    }

    /**
     * Reads one P_TREE_TYPES row by bound ID; when readLine returns null the PalioException
     * carries the log name, the localized Error.NoTreeType label and the ID.
     */
    public PTreeType getTreeType(Long ID) throws PalioException {
        Object[] row = readLine("select PARENT_ID, NAME, CODE from P_TREE_TYPES where id=? ", new Object[]{ID});
        if (row != null) {
            return new PTreeType(instance, ID,
                    (Long) row[0],    // PARENT_ID
                    (String) row[1],  // NAME
                    (String) row[2]   // CODE
            );
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoTreeType"), ID);
    }

  
    /**
     * Loads every page in two passes: first all P_PAGES rows into an ID-keyed map, then every
     * P_PAGES_PRIVS link attached to its page, so the whole table costs two queries instead of one
     * per page.
     */
    public Collection getAllPages() throws PalioException
    {
        List sql = read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, NAME, CODE, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, NO_CHECKSUM, LANG_CATEGORY_CODE, CREATED, LAST_UPDATED, LAST_VISITED, VISITED_COUNT from P_PAGES");

        // Sized to the row count so the map does not rehash while the first pass fills it.
        HashMap idToPages = new HashMap(sql.size());

        // The same empty list object is passed to every PPage built in the first pass instead of
        // allocating one list per page.
        LinkedList sharedEmptyList = new LinkedList();

        // read all
        for (Iterator it = sql.iterator(); it.hasNext();)
        {
            Object row[] = (Object[]) it.next();

            Long pageID = (Long) row[0];

            // Row indexes follow the SELECT order while the constructor takes the dates (indexes
            // 12 to 15) before NAME and CODE; changing the column list means changing these
            // indexes together.
            PPage page = new PPage(
                instance,
                pageID,         // ID
                (Long) row[1],  // P_TREE_TYPE_ID
                (Long) row[2],  // P_MIME_TYPE_ID
                (Long) row[3],  // P_OBJECT_ID_HEADER
                (Long) row[4],  // P_OBJECT_ID_BODY
                (Date) row[12], // CREATED
                (Date) row[13], // LAST_UPDATED
                (Date) row[14], // LAST_VISITED
				(Long) row[15],	// VISITED_COUNT
                (String) row[5],  // NAME
                (String) row[6],  // CODE
                Utils.getBoolean(row[7]),   // IS_PROTECTED
                Utils.getBoolean(row[8]),   // REQ_UNIQUE_ID
                Utils.getBoolean(row[9]),   // IS_BINARY
                Utils.getBoolean(row[10]),  // NO_CHECKSUM,
                Utils.getBoolean(row[11]),  // LANG_CATEGORY_CODE
                sharedEmptyList
            );
            idToPages.put(pageID, page);
        }
        // Drops the first result's rows before the variable is reused for the link query, so both
        // result sets are not held at once.
        sql.clear();

        // add privs at all
        sql = read("select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS");
        for (Iterator it = sql.iterator(); it.hasNext();) 
        {
            Object[] row = (Object[]) it.next();

            // HashMap lookup uses Long.equals, so a link only finds its page when P_PAGE_ID comes
            // back as a Long, as ID did in the first pass.
            PPage page = (PPage) idToPages.get(row[0]);

            // A link row pointing at a page ID absent from P_PAGES aborts the whole load with a
            // fixed-message PalioException instead of being skipped.
            if (page == null) {
                throw new PalioException(getLogConfiguration().getNameForLog()
                    + ' ' + "Niesp\u00f3jno\u015b\u0107 stron i przywilej\u00f3w");
            }

            page.addAccessPriv((Long) row[1]);
        }
        sql.clear();

        // Returns the values view of the local map; callers get all pages, each carrying the
        // privilege IDs added above.
        return idToPages.values();
    }

    /**
     * Single-page variant: indexes are one lower than in getAllPages because ID is the bound
     * parameter rather than a selected column, and the page's privileges come from a second, bound
     * query.
     */
    public PPage getPage(Long ID) throws PalioException {
        Object[] row = readLine("select P_TREE_TYPE_ID, P_MIME_TYPE_ID, P_OBJECT_ID_HEADER, P_OBJECT_ID_BODY, " +
                "NAME, CODE, IS_PROTECTED, REQ_UNIQUE_ID, IS_BINARY, " +
                "NO_CHECKSUM, LANG_CATEGORY_CODE, CREATED, LAST_UPDATED, LAST_VISITED, VISITED_COUNT from P_PAGES where id=? ", new Object[]{ID});
        if (row != null) {
            LinkedList privs = read("select P_PRIV_ID from P_PAGES_PRIVS where P_PAGE_ID=? ", new Object[]{ID});
            return new PPage(instance, ID, (Long) row[0], (Long) row[1], (Long) row[2], (Long) row[3],
                    (Date) row[11], (Date) row[12], (Date) row[13], (Long) row[14], (String) row[4], (String) row[5],
                    Utils.getBoolean(row[6]), Utils.getBoolean(row[7]), Utils.getBoolean(row[8]), Utils.getBoolean(row[9]), Utils.getBoolean(row[10]), privs);
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoPage"), ID);
    }

    /**
     * Returned as a HashSet, so PObject's equals and hashCode decide whether two rows stay
     * separate entries.
     */
    public Collection getAllObjects() throws PalioException {
        LinkedList sql = read("select ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE," +
                " TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED, MD5 from P_OBJECTS");
        HashSet objects = new HashSet(sql.size());
        for (Iterator it = sql.iterator(); it.hasNext(); ) {
            Object[] row = (Object[]) it.next();
            // Index map: COMPRESSION (5) becomes a boolean through Utils.getBoolean, CODE is 6,
            // TYPE_ID 7, COMPATIBLE 8, the two dates 9 and 10 and MD5 11, while the constructor
            // takes the dates right after the tree type.
            objects.add(new PObject(instance, (Long) row[0], (Long) row[1], (Date)row[9], (Date)row[10],
                (String) row[2], (String) row[3], (String) row[4],
                    (String) row[6], Utils.getBoolean(row[5]), (Long) row[7], (Long) row[8], (String) row[11]));
        }
        sql.clear();
        return objects;
    }

    /**
     * Same mapping as getAllObjects with every index shifted down by one because ID is not
     * selected.
     */
    public PObject getObject(Long ID) throws PalioException {
        Object[] row = readLine("select P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, COMPRESSION, CODE, TYPE_ID, COMPATIBLE, CREATED, LAST_UPDATED, MD5 from P_OBJECTS where ID=? ", new Object[]{ID});
        if (row != null) {
            return new PObject(instance, ID, (Long) row[0], (Date)row[8], (Date)row[9], (String) row[1], (String) row[2], (String) row[3],
                    (String) row[5], Utils.getBoolean(row[4]), (Long) row[6], (Long) row[7], (String) row[10]);
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoObject"), ID);
    }

    /**
     * CONTENT is selected for every row, so the bytes of all media are held in memory together
     * when this returns.
     */
    public Collection getAllMedia() throws PalioException {
        LinkedList sql = read("select ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, AS_ATTACHMENT, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION, NO_CHECKSUM from P_MEDIA");
        HashSet media = new HashSet(sql.size());
        for (Iterator it = sql.iterator(); it.hasNext();) {
            Object[] row = (Object[]) it.next();
            media.add(new PMedia(instance, (Long) row[0], (Long) row[1], (Long) row[2], (String) row[3], (String) row[4], Utils.getBoolean(row[5]), (Date) row[6], (Long) row[7], (byte[]) row[8], (String) row[9], Utils.getBoolean(row[10])));
        }
        sql.clear();
        return media;
    }

    /**
     * Single-row variant of getAllMedia with indexes shifted down by one; the content bytes are
     * loaded with the row.
     */
    public PMedia getMedia(Long ID) throws PalioException {
        Object[] row = readLine("select P_TREE_TYPE_ID, P_MIME_TYPE_ID, NAME, FILE_NAME, AS_ATTACHMENT, LAST_UPDATED, DOC_SIZE, CONTENT, DESCRIPTION, NO_CHECKSUM from P_MEDIA where ID=? ", new Object[]{ID});
        if (row != null) {
            return new PMedia(instance, ID, (Long) row[0], (Long) row[1], (String) row[2], (String) row[3], Utils.getBoolean(row[4]), (Date) row[5], (Long) row[6], (byte[]) row[7], (String) row[8], Utils.getBoolean(row[9]));
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoMedia"), ID);
    }

    /**
     * Builds a PMimeType from NAME and VALUE; unlike most elements it is built without the
     * instance.
     */
    public PMimeType getMimeType(Long ID) throws PalioException {
        Object[] row = readLine("select NAME, VALUE from P_MIME_TYPES where ID=? ", new Object[]{ID});
        if (row != null)
            return new PMimeType(ID, (String) row[0], (String) row[1]);
        else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoMimeType"), ID);
    }


    /**
     * Reads all privileges into a HashSet; PPriv is built from the five columns only, without
     * instance or connector.
     */
    public Collection getAllPrivs() throws PalioException {
        LinkedList sql = read("select ID, P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION from P_PRIVS");
        HashSet privs = new HashSet(sql.size());
        for (Iterator it = sql.iterator(); it.hasNext();) {
            Object[] row = (Object[]) it.next();
            privs.add(new PPriv(
                    (Long) row[0],      // ID
                    (Long) row[1],      // P_TREE_TYPE_ID
                    (String) row[2],    // NAME
                    (String) row[3],    // CODE
                    (String) row[4]     // DESCRIPTION
            ));
        }
        sql.clear();
        return privs;
    }

    public PPriv getPriv(Long ID) throws PalioException {
        // The ID is concatenated into the SQL text; a null ID yields "where ID=null", which
        // matches no row under SQL null rules, so the NoPriv exception follows.
        Object[] row = readLine("select P_TREE_TYPE_ID, NAME, CODE, DESCRIPTION from P_PRIVS where ID=" + ID);
        if (row != null)
            return new PPriv(ID, (Long) row[0], (String) row[1], (String) row[2], (String) row[3]);
        else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoPriv"), ID);
    }

    /**
     * The argument is matched against the CODE column, not NAME, and the lookup is a bound
     * parameter.
     */
    public PPriv getPriv(String name) throws PalioException {
        Object[] row = readLine("select ID, P_TREE_TYPE_ID, CODE, DESCRIPTION from P_PRIVS where CODE=?", new Object[]{name});
        if (row != null)
            return new PPriv((Long) row[0], (Long) row[1], name, (String) row[2], (String) row[3]);
        else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoPrivName"), name);
    }

    /**
     * Two-pass load like getAllPages: roles into an ID map first, then every P_PRIVS_ROLES link
     * added with addPrivNoSave; the given connector is handed to each PRole.
     */
    public Collection getAllRoles(Connector connector) throws PalioException {
        LinkedList sql = read("select ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES");

        // read roles
        HashMap idToRoles = new HashMap(sql.size());

        // One empty list object is shared by every PRole built in the first pass.
        LinkedList emptySharedList = new LinkedList();

        for (Iterator it = sql.iterator(); it.hasNext();) {
            Object[] row = (Object[]) it.next();

            PRole role = new PRole(
                    instance,
                    connector,  // name of connector
                    (Long) row[0],    // ID
                    (Long) row[1],    // PARENT_ID
                    (String) row[2],  // NAME
                    (String) row[3],  // DISPLAY_NAME
                    (String) row[4],  // DESCRIPTION
                    emptySharedList);
            
            // The key is the raw row[0] object, so the second pass finds a role only when
            // P_ROLE_ID comes back with the same type as ID.
            idToRoles.put(row[0], role);
        }
        sql.clear();

        // add all privs
        sql = read("select P_ROLE_ID, P_PRIV_ID from P_PRIVS_ROLES");
        for (Iterator it = sql.iterator(); it.hasNext();) {
            Object[] row = (Object[]) it.next();

            PRole role = (PRole) idToRoles.get(row[0]);

            // A privilege link whose role is missing from P_ROLES aborts the whole load with a
            // fixed-message PalioException.
            if (role == null) {
                throw new PalioException(getLogConfiguration().getNameForLog()
                    + ' ' + "Niesp\u00f3jno\u015b\u0107 r\u00f3l i przywileji");
            }

            role.addPrivNoSave((Long) row[1]);
        }
        sql.clear();

        return idToRoles.values();
    }

    /**
     * Loads the role row and its privilege IDs in two bound queries; a missing role raises
     * Error.NoRole with the ID.
     */
    public PRole getRole(Long ID, Connector connector) throws PalioException {
        Object[] row = readLine("select PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION from P_ROLES where ID=? ", new Object[]{ID});
        if (row != null) {
            LinkedList privs = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=? ", new Object[]{ID});
            return new PRole(instance, connector, ID, (Long) row[0], (String) row[1], (String) row[2], (String) row[3], privs);
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoRole"), ID);
    }

    /**
     * Looks up by NAME, then uses the found ID (row[0]) for the privilege query, so this also
     * takes two queries.
     */
    public PRole getRole(String name, Connector connector) throws PalioException {
        Object[] row = readLine("select ID, PARENT_ID, DISPLAY_NAME, DESCRIPTION from P_ROLES where NAME=?", new Object[]{name});
        if (row != null) {
            LinkedList privs = read("select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID=? ", new Object[]{row[0]});
            return new PRole(instance, connector, (Long) row[0], (Long) row[1], name, (String) row[2], (String) row[3], privs);
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoRoleName"), name);
    }

    /**
     * Region rows carry only parent, name and display name; no link tables are read.
     */
    public PRegion getRegion(Long ID, Connector connector) throws PalioException {
        Object[] row = readLine("select PARENT_ID, NAME, DISPLAY_NAME from P_REGIONS where ID=? ", new Object[]{ID});
        if (row != null)
            return new PRegion(instance, connector, ID, (Long) row[0], (String) row[1], (String) row[2]);
        else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoRegion"), ID);
    }

    /**
     * NAME lookup variant; the argument itself fills the name slot of the PRegion.
     */
    public PRegion getRegion(String name, Connector connector) throws PalioException {
        Object[] row = readLine("select ID, PARENT_ID, DISPLAY_NAME from P_REGIONS where NAME=?", new Object[]{name});
        if (row != null) {
            return new PRegion(instance, connector, (Long) row[0], (Long) row[1], name, (String) row[2]);
        } else
            throw new PalioException(getLogConfiguration().getNameForLog() + ' ' + Messages.getLabel("Error.NoRegionName"), name);
    }

    /**
     * Expects a row in selectUser column order (16 columns) and issues one more query per user for
     * its role and region assignments.
     */
    private PUser getUser(Object[] row, Connector palioConn) throws PalioException
    {
        return new PUser(instance,
        		palioConn,
                (Long) row[0],  // ID
                (String) row[1],    // LOGIN
                (byte[]) row[2],    // PASSWORD
                (Date) row[3],     // CREATED_DATE
                (Date) row[4],     // EXPIRE_DATE
                (Long) row[5],       // EXPIRE_SESSIONS
                (Long) row[6],       // MAX_SESSIONS
                (Long) row[7],       // SESSION_TIMEOUT
                (Long) row[8],       // MAX_SESSION_DURAT
                (Date) row[9],        // LAST_LOGIN
                (Date) row[10],        // LAST_WRONG_LOGIN
                (String) row[11],  // STATUS
                (String) row[12], // LANGUAGE
                (Date) row[13], // LAST_PASSWORD_CHANGE
                (Long) row[14], // FAILED_LOGINS
                (Long) row[15], // FAILED_LOGINS_IN_ROW
                getRolesRegionsForUser((Long) row[0]));
    }
    
    /**
     * The column order here fixes the indexes used in getUser(Object[], Connector); both must
     * change together.
     */
    private static final String selectUser = "select ID, LOGIN, PASSWORD, " +
                "CREATED_DATE, EXPIRE_DATE, EXPIRE_SESSIONS, MAX_SESSIONS, " +
                "SESSION_TIMEOUT, MAX_SESSION_DURAT, LAST_LOGIN, LAST_WRONG_LOGIN, " +
                "STATUS, LANGUAGE, LAST_PASSWORD_CHANGE, FAILED_LOGINS, FAILED_LOGINS_IN_ROW " +
                "from P_USERS";

    private static final String selectUserForId = selectUser + " where ID=?";

    private static final String selectUserForLogin = selectUser + " where LOGIN=?";

    /**
     * On a miss the message identifies the user as connector name, underscore and ID, e.g.
     * "main_42", so palioConn is dereferenced on that path.
     */
    public PUser getUser(Long ID, Connector palioConn) throws PalioException
    {
        Object[] row = readLine(selectUserForId, new Object[]{ID});

        if (row != null) {
            return getUser(row, palioConn);
        } else {
            throw new PalioException(getLogConfiguration().getNameForLog()
                    + ' ' + Messages.getLabel("Error.NoUser"), palioConn.getName() + "_" + ID);
        }
    }

    public PUser getUser(String name, Connector connector) throws PalioException
    {
        Object[] row = readLine(selectUserForLogin, new Object[]{name});

        if (row != null) {
            return getUser(row, connector);
        } else {
            // Unlike the ID lookup, this failure passes a leading int 3 to the PalioException
            // constructor.
            throw new PalioException(3,
                    getLogConfiguration().getNameForLog() + ' '
                    + Messages.getLabel("Error.NoUserName"), name);
        }
    }

    /**
     * Reads every P_USERS row with no status filter, so users marked 'D' or 'L' are included; each
     * user adds one role/region query, giving 1 + N queries for N users.
     */
    public Collection<PUser> getUsers(Connector connector) throws PalioException {
        Collection users = new HashSet();

        LinkedList rows = read(selectUser);

        for (ListIterator it = rows.listIterator(0); it.hasNext(); ) {
            users.add(getUser((Object[]) it.next(), connector));
        }
        
        return users;
    }

    /**
     * Returns rows of (P_ROLE_ID, P_REGION_ID, EXPIRE_DATE) for one user, passed as-is to the
     * PUser constructor.
     */
    public LinkedList getRolesRegionsForUser(Long userID) throws PalioException {
        return read("select P_ROLE_ID, P_REGION_ID, EXPIRE_DATE from P_USERS_ROLES_REGIONS where P_USER_ID=? ", new Object[]{userID});
    }

    /**
     * New users get STATUS 'N', the same value unlockUser writes, and LAST_PASSWORD_CHANGE set to
     * the current time; columns not listed keep their table defaults.
     */
    public void addUser(Long ID, String name, byte[] password, Date createdDate, Date expireDate, Long expireSessions, Long sessionTimeout) throws PalioException {
        write("insert into p_users (id, status, login, password, created_date, expire_date, expire_sessions, session_timeout, LAST_PASSWORD_CHANGE) values (?, 'N', ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{ID, name, password, createdDate, expireDate, expireSessions, sessionTimeout, new Date()});
    }

    public void updateUser(Long ID, String field, Object value) throws PalioException {
        // The column name is concatenated into the statement and only the value and ID are bound,
        // so field must be a real p_users column name.
        write(new StringBuilder(128).append("update p_users set ").append(field).append("=? where id=?").toString(), new Object[]{value, ID});
    }

    /**
     * Adds one assignment row; an expireDate of null is bound as a null EXPIRE_DATE.
     */
    public void addRoleToUser(Long userID, Long roleID, Long regionID, Date expireDate) throws PalioException {
        write("insert into p_users_roles_regions (p_user_id, p_role_id, p_region_id, expire_date) values (?, ?, ?, ?)", 
        		new Object[]{userID, roleID, regionID, expireDate});
    }

    public void removeRoleFromUser(Long userID, Long roleID, Long regionID) throws PalioException {
        write("delete from p_users_roles_regions where p_user_id=? and p_role_id=? and p_region_id=?", new Object[]{userID, roleID, regionID});
    }

    /**
     * Without a region this removes the role from the user in every region at once.
     */
    public void removeRoleFromUser(Long userID, Long roleID) throws PalioException {
        write("delete from p_users_roles_regions where p_user_id=? and p_role_id=?", new Object[]{userID, roleID});
    }


    /**
     * Marks the user with status 'D' instead of deleting the row, so role assignments stay and
     * getUser still finds the user.
     */
    public void removeUser(Long userID) throws PalioException {
        write("update p_users set status='D' where ID=? ", new Object[]{userID});
    }

    /**
     * Status 'L' is reversed by unlockUser, which writes 'N'.
     */
    public void lockUser(Long userID) throws PalioException {
        write("update p_users set status='L' where ID=? ", new Object[]{userID});
    }

    public void unlockUser(Long userID) throws PalioException {
        write("update p_users set status='N' where ID=? ", new Object[]{userID});
    }

    /**
     * Builds the open-session query: eight fixed columns (indexes 0 to 7), then the instance's
     * header column fragment, so header values start at index 8; closed sessions (LOGOUT_DATE set)
     * are not matched.
     */
    private StringBuilder sessionQuery() {
        StringBuilder query = new StringBuilder(512).append("select ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED," +
                " LOGOUT_DATE, SESSION_KEY, CLIENT_IP, P_REGION_ID");
        String queryHeaders = instance.getHTTPHeadersQuery();
        if (queryHeaders != null) {
            query.append(queryHeaders);
        }
        query.append(" from P_SESSIONS where ID=? and LOGOUT_DATE is null");
        return query;
    }

    /**
     * Copies the instance's header map and overwrites each value positionally from the session
     * row, walking the copy's iteration order from index 8; returns null when the instance has no
     * header map.
     */
    private Map<String, String> headersQuery(Object[] row) {
        // PHTTPHeaders
        Map<String, String> headers = instance.getRequestHeaders();
        if (headers != null) {
            headers = new HashMap<String, String>(headers);
            // 8 is the number of fixed columns selected in sessionQuery, ID through P_REGION_ID.
            int counter = 8;
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                entry.setValue((String) row[counter++]);
            }
        }
        return headers;
    }

    /**
     * Streams every parameter row of one session and deserializes its value; a row that fails to
     * deserialize is logged and left out while the rest are still loaded.
     */
    private void loadSessionParams(final HashMap params, final Long sessionID) throws PalioException {
        fastRead(new QueryReader() {
            public void read(Object[] row) {
                try {
                    params.put(row[0], Util.serializeRead((byte[])row[1]));
                } catch (Throwable e) {
                    Logger.error(instance, "PreloadSessions - loadParams, Session: " + sessionID + ", Param: " + row[0], e);
                }

            }
        }, "select name, value from P_SESSION_PARAMS where P_SESSION_ID=" + sessionID);
    }

    /**
     * Returns null rather than throwing when no open session has this ID; a failure while loading
     * parameters is logged and the session is still returned with whatever parameters were read.
     */
    public PSession getSession(Long ID, Connector palioConn) throws PalioException {
        Object[] row = readLine(sessionQuery().toString(), new Object[]{ID});

        if (row != null) {
            Map<String, String> headers = headersQuery(row);

            HashMap params = new HashMap();

            try {
                loadSessionParams(params, ID);
            } catch (Throwable e) {
                Logger.error(instance, "Can't load session param ", e);
            }

            return new PSession(instance, palioConn, ID,
                (Long) row[1], // user ID
                (Date) row[2], // Login
                (Date) row[3], // last activated
                (Date) row[4], // Logout
                (String) row[5], // session key
                (String) row[6], // client IP
                (Long) row[7], // region ID
                headers, params);
        } else {
            return null;
        }
    }

    /**
     * Builds the insert from seven fixed columns plus, when the session has headers, the
     * instance's header column fragment and one extra placeholder per header.
     */
    public void putSession(PSession s) throws PalioException {
        StringBuilder query = new StringBuilder(512).append("insert into P_SESSIONS (ID, P_USER_ID, LOGIN_DATE, LAST_ACTIVATED, SESSION_KEY, CLIENT_IP, P_REGION_ID");
        // 7 counts the fixed values ID through P_REGION_ID; with two headers the VALUES list gets
        // 9 placeholders and params has length 9, headers at indexes 7 and 8.
        int paramsSize = 7;
        Map<String, String> headers = s.getHTTPHeaders();
        if (headers != null) {
            // The column fragment comes from the instance while the placeholder count comes from
            // the session's map size, so the two must list the same number of headers.
            query.append(instance.getHTTPHeadersQuery());
        }
        query.append(") values (?, ?, ?, ?, ?, ?, ?");
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                query.append(", ?");
            }
        }
        query.append(')');
        Object[] params = new Object[(headers != null) ? paramsSize + headers.size() : paramsSize];
        params[0] = s.getID();
        params[1] = s.getUserID();
        params[2] = s.getLoginDate();
        params[3] = s.getLastActivated();
        params[4] = s.getKey();
        params[5] = s.getClientIP();
        params[6] = s.getRegionID();
        if (headers != null) {
            // Header values fill the trailing slots in the session map's values() iteration order.
            Iterator iterator = headers.values().iterator();
            for (int i = paramsSize; i < params.length; i++) {
                params[i] = iterator.next();
            }
        }

        write(query.toString(), params);
    }

    /**
     * Only LAST_ACTIVATED changes; other session columns are left as they are.
     */
    public void activateSession(Long sessionID, Date lastActivated) throws PalioException {
        write("update P_SESSIONS SET LAST_ACTIVATED=? where ID=?", new Object[]{lastActivated, sessionID});
    }

    public void setUserSession(PSession s) throws PalioException {
        write("update P_SESSIONS SET P_USER_ID=? where ID=?", new Object[]{s.getUserID(), s.getID()});
    }

    public void setSessionRegion(PSession s) throws PalioException {
        write("update P_SESSIONS SET P_REGION_ID=? where ID=?", new Object[]{s.getRegionID(), s.getID()});
    }

    /**
     * Sets the logout date first, which makes getSession stop finding the session, then deletes
     * all its parameter rows; the ID is concatenated into the delete.
     */
    public void closeSession(PSession s) throws PalioException {
        write("update P_SESSIONS SET LOGOUT_DATE=? where ID=?", new Object[]{s.getLogoutDate(), s.getID()});
        write("delete from P_SESSION_PARAMS where P_SESSION_ID=" + s.getID());
    }

    /**
     * When needWriteLob() is true, the row is inserted with an empty BLOB and the serialized value
     * is then written through a locking select, all on a dedicated connection that is committed
     * and released in finally; any exception is logged with its message only and not rethrown.
     */
    public void addSessionParam(final PSession s, final String name, final Object value) {
        try {
            if (needWriteLob()) {
                dedicatedStart();
                try {
                    // The row has to exist before writeLob can select it for update and stream the
                    // bytes into the placeholder.
                    write("insert into P_SESSION_PARAMS (P_SESSION_ID, NAME, VALUE) values (?, ?, EMPTY_BLOB())",
                            new Object[]{s.getID(), name});

                    writeLob("select VALUE from P_SESSION_PARAMS where P_SESSION_ID=? and NAME=? for update",
                            new Object[]{s.getID(), name}, Util.serializeWrite(value));

                    // Commits the insert and LOB write together before dedicatedStop releases the
                    // connection.
                    dedicatedCommit();
                } finally {
                    dedicatedStop();
                }
            } else {
                write("insert into P_SESSION_PARAMS (P_SESSION_ID, NAME, VALUE) values (?, ?, ?)",
                        new Object[]{s.getID(), name, Util.serializeWrite(value)});
            }
        } catch (Exception e) {
            Logger.error(instance, "Can't write session param " + name + ": " + e.getMessage());
        }
    }

    /**
     * LOB path only rewrites the existing BLOB, so the parameter row must already exist; inner
     * failures are wrapped by putException and then caught and logged by the outer handler, so
     * callers never see them.
     */
    public void updateSessionParam(final PSession s, final String name, final Object value) {
        try {
            if (needWriteLob()) {
                dedicatedStart();
                try {
                    writeLob("select VALUE from P_SESSION_PARAMS where P_SESSION_ID=? and NAME=? for update",
                            new Object[] {s.getID(), name}, Util.serializeWrite(value));

                    dedicatedCommit();
                } catch (Exception ex) {
                    throw PalioException.putException(ex);
                } finally {
                    dedicatedStop();
                }
            } else {
                write("update P_SESSION_PARAMS set VALUE=? where P_SESSION_ID=? and NAME=?",
                        new Object[] {Util.serializeWrite(value), s.getID(), name});
            }
        } catch (Exception e) {
            Logger.error(instance, "Can't write session param " + name + ": " + e.getMessage());
        }
    }

    /**
     * Uses create=false, so a sequence with no P_SEQUENCES row raises a PalioException instead of
     * being seeded.
     */
    public Long getSequence(String sequenceName) throws PalioException {
        return getVirtualSequence(sequenceName, false);
    }

    /**
     * Hands out the next value of a row in P_SEQUENCES. The pooled connection is marked dedicated
     * for the whole call and is always unmarked and returned in the finally block. When no row has
     * this name: without create a PalioException is thrown; with create the row is seeded by
     * createSequence, and if that throws, one more increase is tried before the sequence is
     * reported corrupted. Calls on one connector run one at a time: the row is read and then
     * written without a lock in the database, so concurrent calls would hand out the same value.
     */
    public synchronized Long getVirtualSequence(String sequenceName, boolean create) throws PalioException {
        Long id = null;

        SQLConnection conn = (SQLConnection) getFreeConnection();
        try {
            conn.setDedicated();
            id = increaseSequence(conn, sequenceName);
            if (id == null) {
                if (!create) {
                    throw new PalioException("Sequence "+sequenceName+" doesn't exist");
                }
                try {
                    // createSequence seeds from max(ID) of a table named exactly like the
                    // sequence; on failure it has already rolled back conn before the retry below
                    // reads again.
                    id = createSequence(conn, sequenceName);
                } catch (PalioException e2) {
                    try {
                        id = increaseSequence(conn, sequenceName);
                    } catch (PalioException e3) {
                        throw new PalioException("Sequence "+sequenceName+" is corrupted");
                    }
                }
            }
        } finally {
            conn.unsetDedicated();
            putConnection(conn);
        }

        return id;
    }

    /**
     * Static and not final, so it can be reassigned; increaseSequence reads the field at each
     * call.
     */
    protected static String increaseSequenceSQL = "select value from P_SEQUENCES where name=?";

    /**
     * Reads the stored value on the given connection, writes value+1 and commits, returning the
     * value read: stored 42 returns 42 and leaves 43. Returns null when the row is missing,
     * without writing.
     */
    private Long increaseSequence(SQLConnection conn, String sequenceName) throws PalioException {
        // The trailing {"Long"} array asks readLine to return the column as a Long, which the cast
        // on the next lines relies on.
        Object[] result = readLine(conn, increaseSequenceSQL,
                new Object[]{sequenceName},
                new Object[]{"Long"});

        if (result == null) return null;

        Long id = (Long) result[0];

        write(conn, "update P_SEQUENCES set value=? where name=?",
                new Object[]{id+1, sequenceName});

        try {
            // Committing before the connection goes back to the pool makes the increment durable
            // for the next caller.
            conn.commit();
        } catch (SQLException ex) {
            throw PalioException.putException(ex);
        }
        return id;
    }

    /**
     * Seeds a sequence from max(ID) of the table whose name equals the sequence name: max 41 gives
     * 42, and an empty table or null max gives 1. Any PalioException from the read or the insert
     * is logged and rethrown.
     */
    private Long createSequence(SQLConnection conn, String sequenceName) throws PalioException {
        try {
            Long id;
            // This readLine takes no connection argument, so the max(ID) read does not run on the
            // dedicated conn used for the insert below.
            Object[] result = readLine("select max(ID) from "+sequenceName);
            if (result != null && result[0] != null) {
                id = (Long) result[0];
                id++;
            } else {
                id = 1L;
            }

            // Stores id+1 because id itself is returned now: max 41 returns 42 and stores 43,
            // which the next increaseSequence hands out.
            write(conn, "insert into P_SEQUENCES (name, value) values (?,?)",
                    new Object[]{sequenceName, id+1});

            try {
                conn.commit();
            } catch (SQLException ex) {
                throw PalioException.putException(ex);
            }

            return id;
        } catch (PalioException ex) {
            logError("Unable to get initial value for sequence: " + sequenceName, ex);
            // the failed insert is rolled back, so the caller's retry runs on a clean transaction
            try {
                conn.rollback();
            } catch (SQLException e) {
            }
            throw ex;
        }
    }

    /**
     * Session IDs come from the P_SESSIONS_S row, which must already exist since getSequence does
     * not create it.
     */
    public Long getFreeSessionID() throws PalioException {
        return getSequence("P_SESSIONS_S");
    }

    public Long getFreeUserID() throws PalioException {
        return getSequence("P_USERS_S");
    }

    /**
     * The count is written as given by the caller, not incremented in SQL.
     */
    public void visitingPage(Long pageID, Long visitedCount, Date lastVisited) throws PalioException {
        write("update P_PAGES set VISITED_COUNT=?,LAST_VISITED=? where ID=?", new Object[]{visitedCount, lastVisited, pageID});
    }

    /**
     * Column order differs from getAllRoles: PARENT_ID is last; rows are sorted by NAME.
     */
    public LinkedList getRolesList() throws PalioException {
        return read("select ID, NAME, DISPLAY_NAME, DESCRIPTION, PARENT_ID from P_ROLES order by NAME");
    }

    public Long getFreeRoleID() throws PalioException {
        return getSequence("P_ROLES_S");
    }

    /**
     * Delegates with a null parent, creating a top-level role.
     */
    public void createRole(Long ID, String name, String displayName, String description) throws PalioException {
        createRole(ID, name, displayName, description, null);
    }

    public void createRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {
        write("insert into P_ROLES(ID, PARENT_ID, NAME, DISPLAY_NAME, DESCRIPTION) values(?,?,?,?,?)",
                new Object[]{ID, parentID, name, displayName, description});
    }

    public void updateRole(Long ID, String name, String displayName, String description, Long parentID) throws PalioException {
        write("update P_ROLES set PARENT_ID=?, NAME=?, DISPLAY_NAME=?, DESCRIPTION=? where ID = ?",
                new Object[]{parentID, name, displayName, description, ID});
    }

    /**
     * User assignments are deleted before the role row so no P_USERS_ROLES_REGIONS row still
     * references it when P_ROLES is deleted.
     */
    public void deleteRole(Long ID) throws PalioException {
        write("delete from P_USERS_ROLES_REGIONS where p_role_id=?", new Object[]{ID});
        write("delete from P_ROLES where id=?", new Object[]{ID});
    }

    public LinkedList getPrivsList() throws PalioException {
        return read("select id, name, description from P_PRIVS order by name");
    }

    /**
     * Returns (id, name, description) of the privileges linked to the role, sorted by name, via a
     * bound subquery.
     */
    public LinkedList getRolePrivs(Long roleID) throws PalioException {
        return read("select id, name, description from P_PRIVS where id in (select p_priv_id from P_PRIVS_ROLES where p_role_id=?) order by name", new Object[]{roleID});
    }

    public Long getFreePrivID() throws PalioException {
        return getSequence("P_PRIVS_S");
    }

    /**
     * typeID fills P_TREE_TYPE_ID, the folder the privilege belongs to.
     */
    public void createPriv(Long ID, Long typeID, String name, String code, String description) throws PalioException {
        write("insert into P_PRIVS(id, p_tree_type_id, name, code, description) values (?,?,?,?,?)",
                new Object[]{ID, typeID, name, code, description});
    }

    public void deletePriv(Long ID) throws PalioException {
        write("delete from P_PRIVS where id=?", new Object[]{ID});
    }

    public void addPrivToRole(Long roleID, Long privID) throws PalioException {
        write("insert into P_PRIVS_ROLES(p_role_id, p_priv_id) values(?,?)", new Object[]{roleID, privID});
    }

    public void remPrivFromRole(Long roleID, Long privID) throws PalioException {
        write("delete from P_PRIVS_ROLES where p_role_id=? and p_priv_id=?", new Object[]{roleID, privID});
    }

    public void createRegion(Long ID, String name, String displayName, Long parent) throws PalioException {
        write("insert into P_REGIONS(id, name, display_name, parent_id) values (?,?,?,?)", new Object[]{ID, name, displayName, parent});
    }

    public void deleteRegion(Long ID) throws PalioException {
        // The ID is concatenated into the statement text rather than bound.
        write("delete from P_REGIONS where id=" + ID);
    }

    public Long getFreeRegionID() throws PalioException {
        return getSequence("P_REGIONS_S");
    }

    public void addAccessPrivToPage(Long privID, Long pageID) throws PalioException {
        write("insert into P_PAGES_PRIVS (P_PRIV_ID, P_PAGE_ID) values (?, ?)", new Object[]{privID, pageID});
    }

    public void delAccessPrivFromPage(Long privID, Long pageID) throws PalioException {
        write("delete from P_PAGES_PRIVS where P_PRIV_ID = ? and P_PAGE_ID = ?", new Object[]{privID, pageID});
    }

    /**
     * Same empty-LOB-then-writeLob pattern as addSessionParam, but exceptions propagate to the
     * caller; dedicatedStop still runs in finally. AS_ATTACHMENT and NO_CHECKSUM are not in the
     * column list in either branch.
     */
    public void putMedia(PMedia media) throws PalioException {
        if (needWriteLob()) {
            dedicatedStart();
            try {
                write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, EMPTY_BLOB(), ?)",
                        new Object[]{media.getID(), media.getTypeID(), media.getMimeTypeID(), media.getLastUpdated(), media.getSize(), media.getName(), media.getFileName(), media.getDescription()});

                writeLob("select content from p_media where id=? for update",
                        new Object[]{media.getID()}, media.getContent());

                dedicatedCommit();
            } finally {
                dedicatedStop();
            }

        } else {
            write("insert into P_MEDIA (ID, P_TREE_TYPE_ID, P_MIME_TYPE_ID, LAST_UPDATED, DOC_SIZE, NAME, FILE_NAME, CONTENT, DESCRIPTION) values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{media.getID(), media.getTypeID(), media.getMimeTypeID(), media.getLastUpdated(), media.getSize(), media.getName(), media.getFileName(), media.getContent(), media.getDescription()});
        }
    }

    /**
     * TAG is the CLOB written through writeLob in the LOB branch; CODE, COMPRESSION, COMPATIBLE
     * and the date columns are not in the column list in either branch.
     */
    public void putObject(PObject object) throws PalioException {
        if (needWriteLob()) {
            dedicatedStart();
            try {
                write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID, MD5) values (?, ?, ?, EMPTY_CLOB(), ?, ?, ?)",
                        new Object[]{object.getID(), object.getTypeID(), object.getName(), object.getDescription(), object.getLanguageTypeId(), object.getMD5()});

                writeLob("select tag from p_objects where id=? for update",
                        new Object[]{object.getID()}, object.getTag());

                dedicatedCommit();
            } finally {
                dedicatedStop();
            }

        } else {
            write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, TAG, DESCRIPTION, TYPE_ID, MD5) values (?, ?, ?, ?, ?, ?, ?)",
                      new Object[]{object.getID(), object.getTypeID(), object.getName(), object.getTag(), object.getDescription(), object.getLanguageTypeId(), object.getMD5()});
        }
    }

    public void updateObjectMD5(Long ID, String value) throws PalioException {
        write("update P_OBJECTS set MD5=? where ID=?", new Object[]{value, ID});
    }

    /**
     * Streams P_CONNECTORS, reads each connector's properties with a nested query, builds and
     * initializes the connector, and adds it to connectors and, when scheduler() is true, also to
     * schedulerConnectors. A failing connector is logged and skipped, so the others still load.
     */
    public void loadConnectors(final Map<String, Connector> connectors, final Map<String, Connector> schedulerConnectors) throws PalioException {
        // An AtomicInteger serves as a mutable counter the anonymous reader can update; it ends as
        // the count of connectors that loaded.
        final AtomicInteger loadedConnectors = new AtomicInteger(0);

        int allConnectors = fastRead(new QueryReader() {
            public void read(Object[] conn) {
                try {
                    final Properties props = new Properties();
                    fastRead(new QueryReader() {
                        public void read(Object[] prop) {
                            props.setProperty((String) prop[0], (String) prop[1]);
                        }
                    }, "select NAME, VALUE from P_CONNECTORS_PROPS where P_CONN_NAME='" + conn[0] + "'");

                    Class driver = null;
                    // DRIVER may be null, in which case Connector.getConnector receives a null
                    // class; otherwise Class.forName loads the class so its static initializer can
                    // register it.
                    if (conn[2] != null) {
                        try {
                            // system registeres it self
                            driver = Class.forName((String) conn[2]);
                        } catch (ClassNotFoundException e) {
                            throw PalioException.putException(e);
                        }
                    }

                    Connector connector = Connector.getConnector(driver, (String) conn[0], (String) conn[1], props);
                    connector.setInstance(instance);
                    connector.init();

                    connectors.put((String) conn[0], connector);

                    if (connector.scheduler()) {
                        schedulerConnectors.put((String) conn[0], connector);
                        Logger.getLogger(instance, "scheduler").info("Added scheduler connector " + conn[0]);
                    }

                    Logger.getLogger(instance, "jpalio").info("Loading connector " + conn[0]);
                    loadedConnectors.incrementAndGet();

                } catch (PalioException e) {
                    Logger.getLogger(instance, "jpalio.error").error("Loading connector " + conn[0], e);
                }
            }
        }, "select NAME, URL, DRIVER from P_CONNECTORS");

        // Logs loaded over total, where total is the value fastRead returns for the outer query,
        // e.g. "Loaded 3/4 connectors" when one failed.
        Logger.getLogger(instance, "jpalio").info("Loaded " + loadedConnectors + "/" + allConnectors + " connectors");
    }

    public Properties loadConfig() throws PalioException {
        return loadConfig(true);
    }


    /**
     * Blocks until a pooled connection can be taken, retrying every 10 s with no limit, then reads
     * P_CONFIG first by column name and, failing that, by a quoted "KEY" column. If both reads
     * fail, it returns an empty Properties, which callers treat as missing config tables.
     */
    public Properties loadConfig(final boolean logErrors) throws PalioException {
        final Properties prop = new Properties();

        boolean notConnected = true;
        boolean notPrinted = true;
        while (notConnected) {
            try {
                // The connection is taken and returned at once only to check that the database is
                // reachable.
                putConnection(getConnection());
                notConnected = false;
            } catch (Exception ex) {
                logError("Instance " + instance.getName() + " Can't connect to database", ex);
                // Each failure is logged through logError, but the global log entry and the
                // user-facing error are issued only on the first one.
                if (notPrinted) {
                    Logger.error(null, "Instance " + instance.getName() + " Can't connect to database");
                    Instance.userInformation.get(instance.getName()).addError("Can't connect to database");
                    notPrinted = false;
                }
                try {
                    // An interrupt during the wait is ignored and the loop keeps retrying.
                    Thread.sleep(10*1000L);
                } catch (InterruptedException e1) {
                }
            }
        }
        try {
            fastRead(new QueryReader() {
                public void read(Object[] row) {
                    prop.put(row[0], row[1]);
                }
            }, "select name, value from p_config");

        } catch (PalioException ex) {
            try {
                fastRead(new QueryReader() {
                    public void read(Object[] row) {
                        prop.put(row[0], row[1]);
                    }
                }, "select \"KEY\", value from p_config");

            } catch (PalioException exx) {
                // lack of config tables
                if (logErrors) {
                    // Only logged and reported when logErrors is true; the method still returns
                    // normally with empty properties.
                    String error1 = "Tables not created. Creating jPALIO tables";

                    logError(error1, ex);
                    Instance.userInformation.get(instance.getName()).addInfo(error1);
                    Logger.error(null, "Instance " + instance.getName() + " : " + error1);
                }
            }
        }
        return prop;
    }

    /**
     * Upsert keyed by name: update first and insert when the update count is not 1, e.g. a new
     * name updates 0 rows and is inserted; a null value deletes the entry.
     */
    public void setConfig(String name, String value) throws PalioException {
        if (value != null) {
            Integer res = write("update p_config set value=? where name=?",
                    new Object[]{value, name});

            if (res != 1) {
                write("insert into p_config (value, name) values(?, ?)",
                        new Object[]{value, name});
            }
        } else {
            write("delete from p_config where name=?", new Object[]{name});
        }
    }

    /**
     * Migrates the core schema from the VERSION value in configProperties, logging to dedicated
     * "update" logs that are reset in finally. Version 0 means no tables and triggers a full
     * create; below 6005 is refused; each fixed block below raises currentVersion so a database at
     * 6005 passes through every later block in one call. Errors are logged and reported to the
     * user, not rethrown.
     */
    public void updateDatabase(Properties configProperties) {
        this.setDedicatedLogConfiguration(new ConnectorLogConfiguration("", "update", "update.error", true, true, true));

        try {
            String ver = configProperties.getProperty("VERSION");
            int currentVersion = VersionUtils.decodePalioVersion(ver);
            // PretendUpdate comes from the connector's own properties and is passed to every
            // executeSql call; with it set, insertContent is skipped.
            boolean pretend = ConfigurationUtils.parseBoolean(this.properties.getProperty("PretendUpdate"));

            if (currentVersion == 0) {
                // There are no database tables. Create brand new database.
                createDatabase(configProperties, pretend);
                return;
            }

            // 6005 is the lowest accepted value; the message shows it as 6.5, the same mapping as
            // the "6.8" label used for 6008 below.
            if (currentVersion < 6005) {
                throw new PalioException("This database is too old. AutoUpdate is supported " +
                        "for database versions 6.5 or later. Your version is "+ver);
            }

            // One batch is reused; each step clears it first so earlier statements are not
            // executed again.
            SQLBatch sqls = new SQLBatch();

            // 6.5 -> 6.8
            if (currentVersion == 6005) {
                sqls.clear();
                DatabaseSchema schema = new DatabaseSchema();

                Table table = schema.createTable("P_SESSION_ACTIVITY");
                table.addForeignColumn("P_Session_Id", TableColumnDataType.n(12),
                        "PSesAct_PSesId_FK", "P_SESSIONS", "ID", true, true);
                table.addForeignColumn("P_Page_Id", TableColumnDataType.n(12),
                        "PSesAct_PPagId_FK", "P_PAGES", "ID", true, true);
                table.addColumn("Create_date", TableColumnDataType.d(), true, null);
                table.addColumn("Params", TableColumnDataType.v(3500), false, null);
                // Turns the in-memory table definition into CREATE statements for this dialect,
                // appended to sqls.
                AutomaticScriptGenerator.generateCreateScript(schema, generator, sqls, null, instance.getScriptGenerationConfiguration());

                // Executes the step labelled with its target version; the next block then tests
                // the raised currentVersion.
                this.executeSql(null, "6.8", configProperties, sqls, pretend, false);
                currentVersion = 6008;
            }

            // 6.8 -> 6.9
            if (currentVersion == 6008) {
                sqls.clear();
                // get the default page and set properties
                sqls.add("insert into p_config (name, value) values ('DEFAULT_PAGE', '"
                        + this.instance.getDefaultPageID().toString() + "')");
                this.executeSql(null, "6.9", configProperties, sqls, pretend, false);
                currentVersion = 6009;
            }

            // update p_users, for new field LANGUAGE
            // update p_session_params for update
            if (currentVersion == 6009) {
                sqls.clear();
                generator.alterTableAddColumn(sqls, "p_users", "language", TableColumnDataType.c(2), null, false);
                // Type 4 needs the primary key constraint dropped before the ID column can be
                // dropped.
                if (this.getType() == 4) {
                    sqls.add("ALTER TABLE p_session_params DROP CONSTRAINT PK_P_SESSION_PARAMS");
                }
                // Both statements target p_session_params in the same batch, so the constraint
                // drop has to come first.
                generator.alterTableDropColumn(sqls, "p_session_params", "ID");
                this.executeSql(null, "6.10", configProperties, sqls, pretend, false);
                currentVersion = 6010;
            }

            // Language categories
            if (currentVersion == 6010) {
                sqls.clear();

                DatabaseSchema schema = new DatabaseSchema();

                Table table = schema.createTableAndSequence("P_LANG_CATEGORIES");
                table.addPrimaryColumn("ID", TableColumnDataType.n(6), "PLanCat_Id_PK");
                table.addParentColumn("Parent_Id", TableColumnDataType.n(6), "PLanCat_ParId_FK");
                table.addUniqueColumn("Code", TableColumnDataType.v(200), "PLanCat_Cod_UK");
                table.addColumn("Name", TableColumnDataType.v(200), false, null);
                table.addColumn("Group_Name", TableColumnDataType.v(200), false, null);

                AutomaticScriptGenerator.generateCreateScript(schema, generator, sqls, null, instance.getScriptGenerationConfiguration());

                // The new column, its foreign key to P_LANG_CATEGORIES and an index on it are
                // added only after the categories table exists in the batch.
                generator.alterTableAddColumn(sqls, "P_LANG_STRINGS", "CATEGORY_ID", TableColumnDataType.n(6), null, false);
                generator.alterTableAddForeignKey(sqls, "P_LANG_STRINGS", "PLanStr_CatId_FK", "CATEGORY_ID", "P_LANG_CATEGORIES(ID)");
                generator.createIndex(sqls, "PLanStr_CatId_FK", "P_LANG_STRINGS", "CATEGORY_ID");

                // The old unique constraint on P_LANG_STRINGS has a different name for type 7, so
                // the drop statement differs.
                if (this.getType() == 7) {
                    sqls.add("alter table P_LANG_STRINGS drop constraint planstr_lanid_uq");
                } else {
                    sqls.add("alter table P_LANG_STRINGS drop constraint P_LANSTR_LANID_KEY_UNQ");
                }

                // The new unique key adds CATEGORY_ID, so the same name can exist once per
                // language and category.
                generator.alterTableAddUniqueKey(sqls, "P_LANG_STRINGS", "PLanStr_LaCaNa_UK", "LANG_ID, CATEGORY_ID, NAME");
                generator.alterTableAddColumn(sqls, "P_LANGS", "CODE", TableColumnDataType.c(2), null, false);
                // Codes are derived from the first two letters of NAME, lowercased: a language
                // named "Polski" gets code "po"; type 4 spells the function substring, other types
                // substr.
                if (this.getType() == 4) {
                    sqls.add("update p_langs set code=lower(substring(name, 1, 2))");
                } else {
                    sqls.add("update p_langs set code=lower(substr(name, 1, 2))");
                }
                // NOT NULL and the unique key are applied only after every row got a code, since
                // existing rows would otherwise violate them; two names starting with the same two
                // letters make the unique key fail.
                generator.alterTableSetNotNull(sqls, "P_LANGS", "CODE", TableColumnDataType.c(2), null, true);
                generator.alterTableAddUniqueKey(sqls, "P_LANGS", "PLan_Cod_UK", "code");

                this.executeSql(null, "6.12", configProperties, sqls, pretend, false);
                currentVersion = 6012;
            }

            if (currentVersion == 6012) {
                sqls.clear();

                sqls.add("insert into P_OBJECT_TYPES (ID, NAME) values (102, 'Java')");
                // Column added with default 'N', filled for existing rows, then made NOT NULL; the
                // fill must precede the constraint.
                generator.alterTableAddColumn(sqls, "P_PAGES", "REQ_UNIQUE_ID", TableColumnDataType.c(1), "'N'", false);
                sqls.add("update P_PAGES set REQ_UNIQUE_ID='N'");
                generator.alterTableSetNotNull(sqls, "P_PAGES", "REQ_UNIQUE_ID", TableColumnDataType.c(1), null, true);
                generator.alterTableDropColumn(sqls, "P_PAGES", "IS_NO_REFRESH");

                executeSql(null, "6.13", configProperties, sqls, pretend, false);
                currentVersion = 6013;
            }

            // 6013 and 6014 take the same step to 7000.
            if (currentVersion == 6013 || currentVersion == 6014) {
                sqls.clear();

                generator.alterTableAddColumn(sqls, "P_USERS_ROLES_REGIONS", "EXPIRE_DATE", TableColumnDataType.d(), null, false);
                generator.alterTableAddColumn(sqls, "P_TASKS", "Priority", TableColumnDataType.n(1), null, false);
                generator.alterTableAddColumn(sqls, "P_USERS", "MAX_SESSION_DURAT", TableColumnDataType.n(8), null, false);
                generator.alterTableAddColumn(sqls, "P_OBJECTS", "COMPATIBLE", TableColumnDataType.n(8), null, false);
                generator.alterTableAddColumn(sqls, "P_PAGES", "LANG_CATEGORY_CODE", TableColumnDataType.c(1), null, false);
                sqls.add("update P_PAGES set LANG_CATEGORY_CODE='N'");
                generator.alterTableSetNotNull(sqls, "P_PAGES", "LANG_CATEGORY_CODE", TableColumnDataType.c(1), null, true);

                generator.alterTableAddColumn(sqls, "P_PRIVS", "P_TREE_TYPE_ID", TableColumnDataType.n(6), null, false);
                // Existing privileges are assigned to the lowest-ID folder with no parent; with no
                // such folder the subquery yields null and the NOT NULL step that follows cannot
                // hold.
                sqls.add("update P_PRIVS set P_TREE_TYPE_ID=(select min(id) from p_tree_types where parent_id is null)");
                generator.alterTableSetNotNull(sqls, "P_PRIVS", "P_TREE_TYPE_ID", TableColumnDataType.n(6), null, true);
                generator.alterTableAddKey(sqls, "P_PRIVS", ConstraintType.ForeingKey, "PPri_PTreTypId_FK", "P_TREE_TYPE_ID", "P_TREE_TYPES (ID)");
                generator.createIndex(sqls, "PPri_PTreTypId_FK", "P_PRIVS", "P_TREE_TYPE_ID");

                generator.alterTableAddColumn(sqls, "P_PRIVS", "CODE", TableColumnDataType.v(256), null, false);
                // CODE is seeded from NAME before the unique key is added, so duplicate privilege
                // names block PPriv_Cod_UK.
                sqls.add("update P_PRIVS set CODE=NAME");
                generator.alterTableSetNotNull(sqls, "P_PRIVS", "CODE", TableColumnDataType.v(256), null, true);
                generator.alterTableAddUniqueKey(sqls, "P_PRIVS", "PPriv_Cod_UK", "CODE");

                executeSql(null, "7.0", configProperties, sqls, pretend, false);
                currentVersion = 7000;
            }

            // From here versions are compared on the scale used for the required database version,
            // which the range check below works in.
            int decodedTargetVersion = VersionUtils.decodePalioVersion(targetVersion);

            if (currentVersion > 70500 && currentVersion < 70600) {
                // versions in this range are updated as if they were 7.4.01
                currentVersion = 70401;
            }

            // For a database older than required, preCheckDatabase repairs and reports data first,
            // then every core factory appends its update script for the range and the batch runs
            // as one target-version step; insertContent gets the old version when not pretending.
            if (currentVersion < decodedTargetVersion) {
                // The checks write to the database even when pretend is set.
                preCheckDatabase();

                sqls.clear();
                for (AutomaticScriptFactory scriptFactory : palioCoreScripts) {
                    scriptFactory.generateLiveUpdateScript(this, sqls, utf8DB, currentVersion, decodedTargetVersion, instance.getScriptGenerationConfiguration());
                }

                executeSql(null, targetVersion, configProperties, sqls, pretend, false);

                if (!pretend) {
                    for (AutomaticScriptFactory scriptFactory : palioCoreScripts) {
                        scriptFactory.insertContent(this, currentVersion);
                    }
                }
            }
        } catch (PalioException ex) {
            logError("Error during update. Please update manually: ", ex);
            Instance.userInformation.get(this.instance.getName()).addError("Error during update. Please update manually: " + ex.getMessage());
        } finally {
            this.setDedicatedLogConfiguration(null);
        }
    }

    /**
     * Read once when the class loads; used both decoded for comparisons and as a label passed to
     * executeSql.
     */
    private static final String targetVersion = palio.Version.getRequiredDatabaseVersion();

    private static final PalioConfigScriptFactory configScript = new PalioConfigScriptFactory();
    private static final PalioScriptFactory palioScript = new PalioScriptFactory();
    private static final PalioUsersScriptFactory palioUsersScript = new PalioUsersScriptFactory();

    /**
     * Factories run in array order for both script generation and content insertion;
     * palioUsersScript is not in this list and runs only through createUserTables.
     */
    private static final AutomaticScriptFactory[] palioCoreScripts = new AutomaticScriptFactory[]{
            configScript,
            palioScript,
            new DesignerScriptFactory(),
            new StandardTableFactory()};

    /**
     * Builds every core table from version 0 to the required version in one batch, with the UTF-8
     * flag fixed to true, and passes -1 as the old version to insertContent when not pretending.
     */
    private void createDatabase(Properties configProperties, boolean pretend) throws PalioException {
        SQLBatch batch = new SQLBatch();

        for (AutomaticScriptFactory scriptFactory : palioCoreScripts) {
            scriptFactory.generateLiveUpdateScript(this, batch, true, 0, VersionUtils.decodePalioVersion(targetVersion),
                    this.instance.getScriptGenerationConfiguration());
        }

        executeSql(null, targetVersion, configProperties, batch, pretend, true);

        if (!pretend) {
            for (AutomaticScriptFactory scriptFactory : palioCoreScripts) {
                scriptFactory.insertContent(this, -1);
            }
        }
    }

    /**
     * Creates or updates the user related tables.
     */
    public void updateDatabase(boolean users, boolean sessions, boolean regions, boolean roles, boolean globalParams, boolean pretend) throws PalioException {
        // This local targetVersion is an int used only to mark config as present; createUserTables
        // still uses the static String field of the same name.
        int targetVersion = Version.requiredDatabaseVersion();
        int currentVersion = 0;
        this.setDedicatedLogConfiguration(new ConnectorLogConfiguration("",
                "update." + name, "update.error." + name, true, true, true));

        Properties configProperties = null;
        try {
            // loadConfig gives empty properties when the config tables are missing; then
            // currentVersion stays 0 and the config tables are generated into the batch first.
            configProperties = loadConfig(false);
            if (!configProperties.isEmpty())
                currentVersion = targetVersion;
        } catch (PalioException e) {}  // no config tables

        try {
            String DBversion = PalioServer.getSpecificationVersion();
            // createUserTables receives this new empty Properties, not the one loaded above.
            configProperties = new Properties();

            SQLBatch batch = new SQLBatch();

            if (currentVersion == 0) {
                // Integer.MAX_VALUE as target makes the config factory emit all of its steps from
                // version 0.
                this.configScript.generateLiveUpdateScript(this, batch, true, 0, Integer.MAX_VALUE,
                        this.instance.getScriptGenerationConfiguration());
            }

            // Each selected table group records the server specification version in the
            // connector's own properties under its own key.
            if (users) {
                this.properties.put("VERSION_PUSERS", DBversion);
            }
            if (sessions) {
                this.properties.put("VERSON_PSESSIONS", DBversion);
            }
            if (regions) {
                this.properties.put("VERSION_PREGIONS", DBversion);
            }
            if (roles) {
                this.properties.put("VERSION_PROLES", DBversion);
            }
            if (globalParams) {
                this.properties.put("VERSION_PGLOBAS", DBversion);
            }

            // The batch may already hold the config table DDL; the user table DDL is appended and
            // both run in one executeSql call.
            createUserTables(users, sessions, regions, roles, globalParams, batch, configProperties, pretend);

        } catch (PalioException ex) {
            logError("Error during update. Please update manually: ", ex);
            // Unlike updateDatabase(Properties), failures here are logged and then rethrown to the
            // caller.
            throw ex;
        } finally {
            this.setDedicatedLogConfiguration(null);
        }
    }

    private void createUserTables(boolean users, boolean sessions, boolean regions, boolean roles, boolean globalParams,
                                  SQLBatch batch, Properties configProperties, boolean pretend) throws PalioException {
        // Generates DDL only for the table groups whose flags are true, with this connector's
        // UTF-8 setting.
        this.palioUsersScript.generateLiveUpdateScript(this, batch, utf8DB, users, sessions, regions, roles, globalParams, this.instance.getScriptGenerationConfiguration());
        // Uses the static required-version string as the label and passes true as the last
        // argument, as createDatabase does.
        executeSql(null, targetVersion, configProperties, batch, pretend, true);

        if (!pretend) {
            this.palioUsersScript.insertContent(this, -1);
        }
    }

    /**
     * Creates or upgrades one module's tables, tracking its version in p_config under the
     * upper-cased name plus "_VERSION", e.g. "shop" uses SHOP_VERSION; failures are logged and
     * reported, not rethrown.
     */
    public void createOrUpdateDatabaseForModule(boolean pretend, String moduleName, String targetVersion,
                                                AutomaticScriptFactory scriptFactory) {
        this.setDedicatedLogConfiguration(new ConnectorLogConfiguration("", "update", "update.error", true, true, true));

        try {
            moduleName = moduleName.toUpperCase();
            Properties config = loadConfig();

            String currentVersion = config.getProperty(moduleName + "_VERSION");
            // When JavaUtils.isEmpty accepts the stored value, the module counts as version 0;
            // module versions are decoded with decodeVersion, not decodePalioVersion.
            int decodedCurrentVersion = JavaUtils.isEmpty(currentVersion) ? 0 : VersionUtils.decodeVersion(currentVersion);

            if (decodedCurrentVersion == 0) {
                SQLBatch batch = new SQLBatch();

                this.configScript.generateLiveUpdateScript(this, batch, true, 0, Integer.MAX_VALUE,
                        this.instance.getScriptGenerationConfiguration());

                // At version 0 the config table statements are written one by one through write
                // rather than executeSql, so pretend does not apply to them.
                for (String sql : batch.getSqls()) {
                    write(sql);
                }
            }

            int decodedTargetVersion = VersionUtils.decodeVersion(targetVersion);

            if (decodedCurrentVersion < decodedTargetVersion) {
                SQLBatch batch = new SQLBatch();

                scriptFactory.generateLiveUpdateScript(this, batch, this.utf8DB,
                        decodedCurrentVersion, decodedTargetVersion, this.instance.getScriptGenerationConfiguration());

                // The last argument is true only for a first install (version 0); the module
                // version label is passed so the new version can be recorded.
                executeSql(moduleName, targetVersion, config, batch, pretend, decodedCurrentVersion == 0);

                if (!pretend) {
                    scriptFactory.insertContent(this, decodedCurrentVersion);
                }
            }

        } catch (PalioException ex) {
            logError("Error during update for " + moduleName + ". Please update manually: ", ex);
            Instance.userInformation.get(this.instance.getName()).addError("Error during update. Please update manually: " + ex.getMessage());
        } finally {
            this.setDedicatedLogConfiguration(null);
        }
    }

    /**
     * Runs before the core live update; each check catches its own PalioException and logs it at
     * debug level, so one failing check does not stop the others or the update. Checks either
     * repair rows in place or report problems through logError and the user information.
     */
    private void preCheckDatabase() {
        checkUsersEmptyLogin();
        checkTasksNotExistingObjects();
        checkMediaDuplicatedCodes();
        checkPagesDuplicatedCodesEmptyCreatedLastUpdated();
        checkObjectsDuplicatedCodesEmptyCreatedLastUpdated();
        checkPrivsEmptyParents();
        checkDeprecatedFolderCodeUnique();
        checkFoldersDuplicatedParentsCodes();
        checkLangEmptyCategories();
    }

    private void checkLangEmptyCategories() {
        try {
            // Strings are detached from unnamed categories before those categories are deleted,
            // because P_LANG_STRINGS.CATEGORY_ID references P_LANG_CATEGORIES(ID) through the key
            // added in the 6.12 step.
            write("update P_LANG_STRINGS set CATEGORY_ID = null where CATEGORY_ID in (select ID from P_LANG_CATEGORIES where CODE is null)");
            write("delete P_LANG_CATEGORIES where CODE is null");
        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    private void checkObjectsDuplicatedCodesEmptyCreatedLastUpdated() {
        try {
            // Null or placeholder codes are made unique from the ID: object 17 gets code "code17".
            write("update P_OBJECTS set CODE = 'code' || ID where CODE is null or CODE = 'NEW_ELEMENT'");

            // One timestamp is bound to both updates, so rows filled in this pass share CREATED
            // and LAST_UPDATED.
            Object[] now = new Object[]{new Date()};

            write("update P_OBJECTS set CREATED = ? where CREATED is null", now);
            write("update P_OBJECTS set LAST_UPDATED = ? where LAST_UPDATED is null", now);

            // Remaining duplicate codes are reported, not changed.
            List<Object[]> notUniqueIds = read("select CODE from P_OBJECTS group by CODE having count(1) > 1");

            if (!notUniqueIds.isEmpty()) {
                StringBuilder builder = new StringBuilder("There are duplicated objects (P_OBJECTS) with the same codes: ");
                for (Object[] id : notUniqueIds) {
                    builder.append(id[0]).append(", ");
                }
                // Removes the trailing ", " left by the loop: codes A and B give "...: A, B.
                // Delete those objects...".
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those objects or update their codes.");

                String message = builder.toString();
                logError(message);
                Instance.userInformation.get(this.instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    /**
     * Same repair as for objects, on P_PAGES: null or placeholder codes become "code" plus ID,
     * missing dates get one shared timestamp, remaining duplicates are reported.
     */
    private void checkPagesDuplicatedCodesEmptyCreatedLastUpdated() {
        try {
            write("update P_PAGES set CODE = 'code' || ID where CODE is null or CODE = 'NEW_ELEMENT'");

            Object[] now = new Object[]{new Date()};

            write("update P_PAGES set CREATED = ? where CREATED is null", now);
            write("update P_PAGES set LAST_UPDATED = ? where LAST_UPDATED is null", now);

            List<Object[]> notUniqueIds = read("select CODE from P_PAGES group by CODE having count(1) > 1");

            if (notUniqueIds.size() != 0) {
                StringBuilder builder = new StringBuilder("There are duplicated pages (P_PAGES) with the same codes: ");
                for (Object[] id : notUniqueIds) {
                    builder.append(id[0]).append(", ");
                }
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those elements or update their codes.");

                String message = builder.toString();
                logError(message);
                Instance.userInformation.get(this.instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    /**
     * Drops the old unique constraint on folder codes only if the dialect's catalog shows it;
     * getType() values other than 1, 3 and 7 do nothing.
     */
    private void checkDeprecatedFolderCodeUnique() {
        try {
            switch (getType()) {
                case 1 :
                    if (readLine("select * from USER_CONSTRAINTS where TABLE_NAME = 'P_TREE_TYPES' and CONSTRAINT_NAME = 'PTRETYP_COD_UK'") != null) {
                        write("alter table P_TREE_TYPES drop constraint PTRETYP_COD_UK");
                    }
                    break;
                case 3 :
                    // Type 3 compares table and constraint names case-insensitively, as its
                    // catalog may store them in either case.
                    if (readLine("select * from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where LOWER(TABLE_NAME)= LOWER('P_TREE_TYPES') " +
                            "AND lower(CONSTRAINT_NAME) = lower('PTRETYP_COD_UK')") != null) {
                        write("alter table P_TREE_TYPES drop constraint PTRETYP_COD_UK");
                    }
                    break;
                case 7 :
                    if (readLine("select * from SYSCAT.KEYCOLUSE where TABNAME = 'P_TREE_TYPES' and CONSTNAME = 'PTRETYP_COD_UK'") != null) {
                        // Type 7 drops the key with "drop unique" instead of "drop constraint".
                        write("alter table P_TREE_TYPES drop unique PTRETYP_COD_UK");
                    }
                    break;
            }
        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    /**
     * Reports folders sharing a code under the same parent; nothing is changed.
     */
    private void checkFoldersDuplicatedParentsCodes() {
        try {
            List<Object[]> notUniqueIds = read("select PARENT_ID, CODE from P_TREE_TYPES " +
                    "group by PARENT_ID, CODE having count(1) > 1");

            if (!notUniqueIds.isEmpty()) {
                StringBuilder builder = new StringBuilder(
                        "There are duplicated folders (P_TREE_TYPES) with the same code within the same " +
                                "parent folder with (PARENT_ID,CODE): ");
                for (Object[] id : notUniqueIds) {
                    builder.append('(').append(id[0]).append(", ").append(id[1]).append(") ");
                }
                // Removes the single trailing space: two pairs give "(5, a) (7, b)" before the
                // closing sentence.
                builder.setLength(builder.length() - 1);
                builder.append(". Delete those folders, move to another folders or update their codes.");

                String message = builder.toString();
                logError(message);
                Instance.userInformation.get(this.instance.getName()).addError(message);
            }

        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    private void checkMediaDuplicatedCodes() {
        try {
            // Media codes get the same "code" plus ID repair as pages and objects, without any
            // date fix.
            write("update P_MEDIA set CODE = 'code' || ID where CODE is null or CODE = 'NEW_ELEMENT'");

            List<Object[]> notUniqueIds = read("select CODE from P_MEDIA group by CODE having count(1) > 1");

            if (!notUniqueIds.isEmpty()) {
                StringBuilder builder = new StringBuilder("There are duplicated media (P_MEDIA) with the same codes: ");
                for (Object[] id : notUniqueIds) {
                    builder.append(id[0]).append(", ");
                }
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those media or update their codes.");

                String message = builder.toString();
                logError(message);
                Instance.userInformation.get(this.instance.getName()).addError(message);
            }
        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    private void checkPrivsEmptyParents() {
        try {
            Object[] treeTypeCount = readLine("select count(1) from P_TREE_TYPES where PARENT_ID is null");

            // The update runs only when at least one folder has no parent, since otherwise the
            // subquery would set P_TREE_TYPE_ID to null.
            if (treeTypeCount != null && ((Number) treeTypeCount[0]).intValue() > 0) {
                write("update P_PRIVS set P_TREE_TYPE_ID = (select min(ID) from P_TREE_TYPES where PARENT_ID is null) where P_TREE_TYPE_ID is null");
            }

        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    private void checkTasksNotExistingObjects() {
        try {
            // Lists tasks whose OBJECT_ID matches no P_OBJECTS row; they are reported, not
            // deleted.
            List<Object[]> nullTasksToObjectReferences = read("select OBJECT_ID from P_TASKS where OBJECT_ID not in (select ID from P_OBJECTS)");

            if (!nullTasksToObjectReferences.isEmpty()) {
                StringBuilder builder = new StringBuilder(
                        "There are tasks which referee to not existing objects in table P_TASKS with OBJECT_ID: ");
                for (Object[] id : nullTasksToObjectReferences) {
                    builder.append(id[0]).append(", ");
                }
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those tasks, or update their references to objects.");

                String message = builder.toString();
                logError(message);
                Instance.userInformation.get(this.instance.getName()).addError(message);
            }

        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }

    private void checkUsersEmptyLogin() {
        try {
            // Users with a null LOGIN are only reported; their IDs appear in the message.
            List<Object[]> nullLoginUserIds = read("select ID from P_USERS where LOGIN is null");

            if (!nullLoginUserIds.isEmpty()) {
                StringBuilder builder = new StringBuilder("There are users with empty login: ");
                for (Object[] id : nullLoginUserIds) {
                    builder.append(id[0]).append(", ");
                }
                builder.setLength(builder.length() - 2);
                builder.append(". Delete those users or change theirs identifiers.");

                String message = builder.toString();
                logError(message);
                Instance.userInformation.get(this.instance.getName()).addError(message);
            }

        } catch (PalioException ex) {
            logDebug("Error during execution of optional operation before database update: " + ex);
        }
    }
}
