package palio.designer.portal.versionControl;

import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

import palio.Instance;
import palio.PalioException;
import palio.services.PalioConnectorContext;
import palio.services.users.DesignerUser;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.ServerUtils;
import torn.omea.net.User;

/**
 * Version control of one instance's designer context: writes to the designer log who changed
 * which elements and which elements went into a revision, and tells who changed an element last
 * (from DS_HISTORY).
 */
public class VersionControlServicePerInstance implements ContextListener {

	private final Instance instance;
	private final PalioConnectorContext context;

	public VersionControlServicePerInstance(Instance instance, PalioConnectorContext context) {
		this.instance = instance;
		this.context = context;
	}

	private Logger getLogger() {
		return palio.Logger.getDesignerLogger();
	}

	private static String userOf(User user) {
		return user instanceof DesignerUser ? ((DesignerUser) user).getLogin() : String.valueOf(user);
	}

	public void transactionCommited(TransactionNotice notice) {
		if (notice.getCreatedObjects().isEmpty() && notice.getChangedObjects().isEmpty() && notice.getDeletedObjects().isEmpty()) return;
		getLogger().info(instance.getName() + ": transaction " + notice.getTransactionId() + " of " + userOf(ServerUtils.getUser())
				+ " created " + notice.getCreatedObjects() + ", changed " + notice.getChangedObjects() + ", deleted " + notice.getDeletedObjects());
	}

	/**
	 * Notes that a revision of the elements was created by the current user.
	 */
	public void revisionCreated(Collection<OmeaObjectId> objects) {
		getLogger().info(instance.getName() + ": revision of " + userOf(ServerUtils.getUser()) + " created for " + objects);
	}

	/**
	 * Login of the designer user whose change of the element is the latest one in the element's
	 * history (DS_HISTORY), null when it has none.
	 */
	public String getLastTransactionUser(OmeaObjectId id) throws PalioException {
		Object[] last = null;
		for (Object[] row : context.getHistory(id)) {
			// row: operation type, date, login, revision id, revision description, history id, content flag
			if (last == null || later(row, last)) last = row;
		}
		return last == null ? null : (String) last[2];
	}

	private static boolean later(Object[] row, Object[] than) {
		int dates = ((Date) row[1]).compareTo((Date) than[1]);
		return dates > 0 || (dates == 0 && ((Number) row[5]).longValue() > ((Number) than[5]).longValue());
	}

	public void contextOpened() {
		getLogger().fine(instance.getName() + ": version control started");
	}

	public void contextClosed() {
		getLogger().fine(instance.getName() + ": version control stopped");
	}
}
