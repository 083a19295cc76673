package palio.pelements;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.mina.util.ConcurrentHashSet;

import palio.Instance;
import palio.PalioException;
import palio.connectors.Connector;
import palio.connectors.PalioConnectable;

/**
 * <code>PRole</code> is an object representation of role record in database.
 * 
 */
public final class PRole implements Serializable, PIndexedElement {
    private static final long serialVersionUID = 7836820310557960324L;
    /** ReadOnly */
    private final Long ID;
    private Long parentID;
    private String name;
    private String displayName;
    private String description;
    /**
     * Privilege IDs held by the role. It is a set, so adding an ID twice keeps one entry.
     */
    private final ConcurrentHashSet<Long> privs = new ConcurrentHashSet<Long>();
    private final Instance instance;
    private final String connectorName;
    private final Connector connector;
    /**
     * Holders of this role, filled from within the package. setUsersPrivsMustBuild flags each of
     * them whenever the privilege set changes.
     */
    final ConcurrentHashSet<PUser> users = new ConcurrentHashSet<PUser>();

    /**
     * Record the role's name, display name, description member variables. 
     *
     * @param instance instance
     * @param conn connector in which role is placed
     * @param ID role ID
     * @param parentID role parent ID
     * @param name role name
     * @param displayName role display name
     * @param description role description
     * @param privsSQL LinkedList which contains all privilege that this role has.
     */
    public PRole(Instance instance, Connector conn, Long ID, Long parentID, String name,
            String displayName, String description, LinkedList privsSQL) {
        this.instance = instance;
        this.ID = ID;
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        Iterator iter = privsSQL.iterator();
        while (iter.hasNext()) {
            // Each element is a row whose first column is the privilege ID as a Long. Any other
            // element type throws ClassCastException, and an empty list gives a role without
            // privileges.
            privs.add((Long) ((Object[]) iter.next())[0]);
        }
        this.connector = conn;
        // Compared by reference. A role in the instance's roles connector keeps a null connector
        // name, which getConnectorName reports as the default.
        if (conn != instance.getProlesOrgConnector()) {
            this.connectorName = conn.getName();
        } else {
            this.connectorName = null;
        }
    }

    /**
     * Create new Role
     *
     * @param instance instance
     * @param parentID role parent ID
     * @param name role name
     * @param displayName role display name
     * @param description role description
     * @throws PalioException when occur sql error or executing order
     * error.
     */
    public PRole(Instance instance, Long parentID, String name, String displayName,
            String description) throws PalioException {
        this(instance, parentID, name, displayName, description, null);
    }

    /**
     * Create new Role
     *
     * @param instance instance
     * @param parentID role parent ID
     * @param name role name
     * @param displayName role display name
     * @param description role description
     * @param connectorName name of connector in which role is placed
     * @throws PalioException when occur sql error or executing order
     * error.
     */
    public PRole(Instance instance, Long parentID, String name, String displayName,
            String description, String connectorName) throws PalioException {
        if (connectorName == null) {
            // With no name given, the current request's user map decides, so Instance.getCurrent()
            // must not be null here. If that map is null too, the users connector is used.
            connectorName = Instance.getCurrent().getUserMap();
        }
        if (connectorName != null) {
            this.connector = instance.getOrgConnector(connectorName);
        } else {
            this.connector = instance.getPusersOrgConnector();
        }
        this.connectorName = connectorName;
        this.instance = instance;
        this.parentID = parentID;
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        PalioConnectable conn = connector.getAsPalioConnector();
        // The ID comes from the connector before the record exists, so createRole and the cache
        // entry both use it.
        this.ID = conn.getFreeRoleID();
        conn.createRole(ID, name, displayName, description, parentID);
        // Cached only after createRole returns, so a role whose insert throws is never cached.
        instance.addToCache(this, ID, name, connectorName);
    }

    /**
     * Returns the role's ID
     *
     * @return role's ID
     */
    @Override
    public final Long getID() {
        return ID;
    }

    /**
     * Returns the role's parent ID
     *
     * @return role's parent ID
     */
    public final Long getParentID() {
        return parentID;
    }

    /**
     * Returns the role's name
     *
     * @return role's name
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the role's display name
     *
     * @return role's display name
     */
    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the role's description
     *
     * @return role's description
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Marks privileges of all users having this role to be rebuilt.
     */
    public void setUsersPrivsMustBuild() {
        for (PUser user : users) {
            user.setPrivsMustBuild();
        }
    }

    /**
     * Add privilege
     *
     * @param priv privilege ID
     * @throws PalioException when occur sql error or executing order
     * error.
     */
    public void addPriv(Long priv) throws PalioException {
        // The set changes before the write. If the connector throws, the privilege stays in memory
        // and users are not flagged for rebuilding.
        privs.add(priv);
        connector.getAsPalioConnector().addPrivToRole(ID, priv);
        setUsersPrivsMustBuild();
    }

    /**
     * Same as addPriv but without writing through the connector.
     */
    public void addPrivNoSave(Long priv) throws PalioException {
        privs.add(priv);
        setUsersPrivsMustBuild();
    }

    /**
     * Add privilege in cluster
     *
     * @param priv privilege ID from cluster
     */
    public void addPrivCluster(Long priv) {
        // Memory-only update for changes received from the cluster. Nothing is written and nothing
        // is thrown.
        privs.add(priv);
        setUsersPrivsMustBuild();
    }

    /**
     * Remove privilege
     *
     * @param priv Privilege ID
     * @throws PalioException when occur sql error or executing order
     * error.
     */
    public void removePriv(Long priv) throws PalioException {
        privs.remove(priv);
        connector.getAsPalioConnector().remPrivFromRole(ID, priv);
        setUsersPrivsMustBuild();
    }

    /**
     * Remove privilege in cluster
     *
     * @param priv privilege ID from cluster
     */
    public void removePrivCluster(Long priv) {
        privs.remove(priv);
        setUsersPrivsMustBuild();
    }

    /**
     * Get an iterator which contains all privilege IDs of this role.
     *
     * @return iterator which contain all privilege IDs of this role 
     */
    public final Iterator getPrivsIterator() {
        return privs.iterator();
    }

    /**
     * Set a new role's name
     *
     * @param name new role's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set a new role's display name
     *
     * @param displayName new role's display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Set a new role's description
     *
     * @param description new role's description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Set a new role's parent ID
     *
     * @param parentID new role's parent ID
     */
    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    /**
     * Checks whether this role has this privilege
     *
     * @param privID privilege ID
     * @return true when this role has this privilege
     */
    public boolean hasPriv(Long privID) {
        return privs.contains(privID);
    }

    /**
     * Get name of connector in which role is placed.
     * @return connectorName if it specified, <code>null</code> when
     * role is placed in connector that store users.
     */
    public String getConnectorName() {
        return this.connectorName;
    }

    /**
     * Get <code>Connector</code> object that correspond to connector in which
     * role is placed.
     * 
     * @return <code>Connector</code> object in which role is placed
     */
    public Connector getConnector() {
        return this.connector;
    }

    /**
     * To save the role's information in database.
     * 
     * @throws PalioException when occur sql error situation or executing
     * order error.
     */
    public void save() throws PalioException {
        // Setters change only memory fields. This writes their current values; privileges are not
        // part of it.
        connector.getAsPalioConnector().updateRole(ID, name, displayName, description, parentID);
    }

    /**
     * Get the role's parameters and save them into an objects array.
     * 
     * @return an objects array which contains all role's parameters
     */
    public Object[] getParamsAsTable() {
        // The order is ID, name, displayName, description, parentID, and callers reading by index
        // rely on it.
        return new Object[]{ID, name, displayName, description, parentID};
    }

    @Override
    public String getIndexedValue() {
        // The role is indexed by its name.
        return name;
    }
}
