package palio.services.designer;

import java.util.HashMap;
import java.util.Map;

import palio.Instance;
import palio.connectors.PalioConnectable;
import palio.connectors.SQLConnector;
import palio.services.PalioConnectorContext;
import palio.services.SQLConnectorContext;
import palio.services.SQLConnectorDatabase;
import palio.services.portal.agents.VersionerMetaData;

/**
 * The designer's server contexts of each instance, made on first use over the instance's palio
 * connector: the designer context (PalioMetaData), whose committed changes clear the instance's
 * caches, and the versioner context (VersionerMetaData). Nothing here opens a port; DesignerService
 * serves these contexts to remote clients.
 */
public final class DesignerServices {

	/** Ids of the pools of the designer's own administration, which DS_HISTORY does not log. */
	private static final String[] ADMIN_POOLS = {"patches", "designer users", "designer roles", "designer users types"};

	private static final Map<String, Object[]> designerServers = new HashMap<String, Object[]>();
	private static final Map<String, Object[]> versionerServers = new HashMap<String, Object[]>();

	private DesignerServices() {
	}

	/**
	 * The designer context of the instance. A started instance of the same name gets a new one.
	 *
	 * @throws IllegalStateException when the instance's palio connector is no SQL connector
	 */
	public static synchronized PalioConnectorContext getPalioDesignerServer(Instance instance) {
		Object[] entry = designerServers.get(instance.getName());
		if (entry == null || entry[0] != instance) {
			PalioConnectorContext context = new PalioConnectorContext(new SQLConnectorDatabase(getSQLConnector(instance), PalioMetaData.getInstance()));
			context.addContextListener(new InstanceCacheUpdater(instance));
			entry = new Object[] {instance, context};
			designerServers.put(instance.getName(), entry);
		}
		return (PalioConnectorContext) entry[1];
	}

	/**
	 * The versioner context of the instance: its versions and release files.
	 *
	 * @throws IllegalStateException when the instance's palio connector is no SQL connector
	 */
	public static synchronized SQLConnectorContext getVersionerServer(Instance instance) {
		Object[] entry = versionerServers.get(instance.getName());
		if (entry == null || entry[0] != instance) {
			entry = new Object[] {instance, new SQLConnectorContext(new SQLConnectorDatabase(getSQLConnector(instance), VersionerMetaData.getInstance()))};
			versionerServers.put(instance.getName(), entry);
		}
		return (SQLConnectorContext) entry[1];
	}

	private static SQLConnector getSQLConnector(Instance instance) {
		PalioConnectable connector = instance.getPalioConnector();
		if (!(connector instanceof SQLConnector)) {
			throw new IllegalStateException("The designer services of instance " + instance.getName() + " need an SQL palio connector");
		}
		return (SQLConnector) connector;
	}

	/**
	 * Whether the pool is one of the designer's own administration (patches, designer users and
	 * their roles and tree types), not content of the instance.
	 */
	public static boolean isAdminPool(String poolId) {
		for (String admin : ADMIN_POOLS) {
			if (admin.equals(poolId)) return true;
		}
		return false;
	}
}
