/*
 * Checks and grants admin logins for the current request's session, either for the whole server or
 * for one named instance. Each login is stored as a role on the session. A server login is role
 * LONG_TWO in the "_Admin" region, and an instance login is role LONG_ONE in the region named
 * after the instance. Both regions are looked up in the current instance. A session is created
 * whenever the request has none.
 */
package palio.admin;

import java.util.LinkedList;

import palio.Constants;
import palio.Current;
import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.connectors.SQLConnectable;
import palio.pelements.PRegion;
import palio.pelements.PSession;
import palio.resources.PResources;
import palio.util.Passwords;

import torn.omea.utils.JavaUtils;

public class CrossInstanceSession implements Constants {

    public static boolean isUserLoggedToServer() throws PalioException {
        return getSession().hasRole(LONG_TWO, Long.valueOf(getRegion("_Admin")));
    }

    public static boolean isUserLoggedToInstance(String instance) throws PalioException {
        return getSession().hasRole(LONG_ONE, Long.valueOf(getRegion(instance)));
    }

    /**
     * Returns true without checking credentials when the role is already held. Returns false when
     * the instance is unknown, the login is not found or the password does not match.
     */
    public static boolean logToInstance(String instance, String user, String password)
            throws PalioException {

        long region = getRegion(instance);

        if (getSession().hasRole(LONG_ONE, Long.valueOf(region)))
            return true;

        if (!authorizeInstanceUser(instance, user, password))
            return false;

        getSession().addRole(LONG_ONE, Long.valueOf(region));
        return true;

    }

    public static boolean logToServer(String user, String password) throws PalioException {

        long regionId = getRegion("_Admin");

        if (getSession().hasRole(LONG_TWO, Long.valueOf(regionId)))
            return true;

        if (!authorizeServerUser(user, password))
            return false;

        getSession().addRole(LONG_TWO, Long.valueOf(regionId));
        return true;

    }

    /**
     * Creates a session when the request has none, so even the isUserLogged checks can leave a new
     * session behind.
     */
    private static PSession getSession() throws PalioException {

        Current current = Instance.getCurrent();
        PSession session = current.getSession();

        if (session == null) {

            current.createSession(null);
            session = current.getSession();
        }

        return session;
    }

    /**
     * When the current instance has no region with that name, falls back to the ID of a PRegion
     * built from the name alone.
     */
    private static long getRegion(String region) throws PalioException {

        Instance instance = Instance.getCurrent().getInstance();

        try {
            return instance.getRegion(region).getID();
        }
        catch (PalioException e) {
            // last resort
            return new PRegion(instance, null, region, region).getID();
        }
    }

    private static boolean authorizeInstanceUser(String instance, String user, String password)
            throws PalioException {

        Instance remoteInstance = PalioServer.getInstance(instance);

        if (remoteInstance == null)
            return false;

        SQLConnectable connector = remoteInstance.getPalioConnector();

        // Queries the target instance's own ds_users table. The columns come back as id, password,
        // first_name, last_name, locked, so line[1] is the stored password and line[4] the lock
        // flag.
        Object[] line = connector
                .readLine(
                        "select id, password, first_name, last_name, locked from ds_users where login=?",
                        new Object[] { user });

        if (line == null || line.length == 0)
            return false;

        assert line.length == 5;

        byte[] expected = (byte[]) line[1];

        // The password is masked with the remote instance's settings before the compare. A locked
        // account is reported only after its password has matched.
        if (!JavaUtils.comparePasswords(Passwords.maskPassword(password, remoteInstance), expected))
            return false;

        if ("Y".equals(line[4])) {
            throw new PalioException(PResources.get("services/user-locked"));
        }

        // get roles
        LinkedList roles = connector.read("select system_id from ds_roles where ds_user_id = ?",
                new Object[] { line[0] });

        // Each row is an Object[] whose first column is system_id. A user with no "designer" row
        // gets an exception, not false.
        for (Object role : roles) {

            if ("designer".equals(((Object[]) role)[0])) {
                return true;
            }
        }

        throw new PalioException("Selected designer user doesn't have designer role");
    }

    private static boolean authorizeServerUser(String user, String password) throws PalioException {

        return PalioServer.authorizeAdmin(user, password);
    }

    public static void logout() throws PalioException {
        getSession().clearAll();
    }

}
