package palio.listeners;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Instance;
import palio.PalioException;
import palio.PalioServer;
import palio.connectors.SQLConnectable;
import palio.resources.PResources;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioCompilerServiceAgent;
import palio.services.designer.PalioVersioningServiceAgent;
import palio.services.users.DesignerUser;
import palio.util.Passwords;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.DefaultServer;
import torn.omea.utils.JavaUtils;

/**
 * Serves the designer over TCP (torn.omea.net.DefaultServer): of its own instance when configured
 * in an instance file (&lt;designer name port/&gt;), of every instance when configured in config.xml
 * (&lt;designer port/&gt;). Property "port" gives the port, 5465 when absent.
 * <p>
 * A client authorizes with Object[] {target instance, login, password}: the login must be a
 * DS_USERS user of the target whose password digest matches, who is not locked and has the
 * "designer" role; the connection then works for that DesignerUser. Each instance's services are
 * named (and are set up on the first authorization to it):
 * <ul>
 * <li>"palio.designer-sql": the instance's designer context (PalioMetaData), with transactions;</li>
 * <li>"palio.versioner-sql": its versioner context (VersionerMetaData), which another instance's
 * &lt;versioner&gt;&lt;source url="login@host:port/target"&gt; reads;</li>
 * <li>"palio.compiler": PalioCompilerServiceAgent;</li>
 * <li>"palio.versioning": PalioVersioningServiceAgent.</li>
 * </ul>
 */
public class DesignerService extends PalioListener {

	public static final int DEFAULT_PORT = 5465;

	public static final String DESIGNER_CONTEXT = "palio.designer-sql";
	public static final String VERSIONER_CONTEXT = "palio.versioner-sql";
	public static final String COMPILER_AGENT = "palio.compiler";
	public static final String VERSIONING_AGENT = "palio.versioning";

	private final DefaultServer server;

	/**
	 * The instances whose services the host serves; a started instance of the same name replaces
	 * its predecessor.
	 */
	private final Map<String, Instance> served = new HashMap<String, Instance>();

	/**
	 * A designer service of every instance.
	 */
	public DesignerService(String name, Properties properties) throws PalioException {
		this(name, null, properties);
	}

	/**
	 * A designer service of the instance.
	 */
	public DesignerService(String name, Instance instance, Properties properties) throws PalioException {
		super(name, instance, properties);
		String port = properties.getProperty("port");
		server = new DefaultServer(JavaUtils.isEmpty(port) ? DEFAULT_PORT : Integer.parseInt(port.trim()), new DefaultServer.Authorizer() {
			public DefaultServer.Authorization authorize(Object credentials) throws OmeaException {
				return DesignerService.this.authorize(credentials);
			}
		});
		try {
			server.start();
		} catch (IOException e) {
			throw new PalioException("Cannot open the designer port " + port, e);
		}
		log("serves the designer on port " + server.getPort());
	}

	private DefaultServer.Authorization authorize(Object credentials) throws OmeaException {
		if (!(credentials instanceof Object[]) || ((Object[]) credentials).length != 3) {
			throw new OmeaException("The designer authorizes with the target instance, login and password");
		}
		Object[] values = (Object[]) credentials;
		String target = (String) values[0];
		String login = (String) values[1];
		String password = (String) values[2];
		Instance targetInstance = instance != null ? (instance.getName().equals(target) ? instance : null) : PalioServer.getInstance(target);
		if (targetInstance == null) {
			throw new OmeaException("Instance " + target + " is not served here");
		}
		DesignerUser user;
		try {
			user = logIn(targetInstance, login, password);
		} catch (PalioException e) {
			throw new OmeaException(e.createTransportableException());
		}
		if (user == null) {
			log("refused designer user " + login + " of instance " + target);
			throw new OmeaException("Wrong login or password");
		}
		serve(targetInstance);
		log("designer user " + user + " connected");
		return new DefaultServer.Authorization(user, targetInstance.getName());
	}

	/**
	 * The designer user of the instance's DS_USERS with that login and password, null for an
	 * unknown login or a wrong password.
	 *
	 * @throws PalioException when the user is locked or has no "designer" role
	 */
	private static DesignerUser logIn(Instance target, String login, String password) throws PalioException {
		SQLConnectable connector = target.getPalioConnector();
		Object[] line = connector.readLine("select id, password, first_name, last_name, locked from ds_users where login=?", new Object[] {login});
		if (line == null) return null;
		if (!JavaUtils.comparePasswords(Passwords.maskPassword(password, target), line[1])) return null;
		if ("Y".equals(line[4])) {
			throw new PalioException(PResources.get("services/user-locked"));
		}
		LinkedList roles = connector.read("select system_id from ds_roles where ds_user_id = ?", new Object[] {line[0]});
		String[] systemIds = new String[roles.size()];
		boolean designer = false;
		for (int i = 0; i < systemIds.length; i++) {
			systemIds[i] = (String) ((Object[]) roles.get(i))[0];
			if ("designer".equals(systemIds[i])) designer = true;
		}
		if (!designer) {
			throw new PalioException("Selected designer user doesn't have designer role");
		}
		Long id = Long.valueOf(((Number) line[0]).longValue());
		return new DesignerUser(id, login, target.getName(), Passwords.userName((String) line[2], (String) line[3]), systemIds);
	}

	/**
	 * Sets up the services of the instance, unless they are set up for this very instance.
	 */
	private synchronized void serve(Instance target) {
		if (served.get(target.getName()) == target) return;
		String realm = target.getName();
		server.addContext(realm, DESIGNER_CONTEXT, DesignerServices.getPalioDesignerServer(target));
		server.addContext(realm, VERSIONER_CONTEXT, DesignerServices.getVersionerServer(target));
		server.addServiceAgent(realm, COMPILER_AGENT, new PalioCompilerServiceAgent(target));
		server.addServiceAgent(realm, VERSIONING_AGENT, new PalioVersioningServiceAgent(target));
		served.put(realm, target);
	}

	/**
	 * The port the service listens on.
	 */
	public int getPort() {
		return server.getPort();
	}

	public void close() {
		server.shutdown();
		log("closed");
	}

	public String info() {
		return super.info() + " port " + server.getPort() + ", connections: " + server.getConnectionCount();
	}
}
