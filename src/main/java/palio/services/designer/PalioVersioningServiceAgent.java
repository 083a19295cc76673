/*
 * Dispatches designer versioning requests to the instance's designer server and sends the outcome
 * back over the call. A request is an Object[] whose first element names the operation. The reply
 * is the result, a confirmation for revision creation, or the transportable form of a
 * PalioException. Unknown operations and requests that are not Object[] get an OmeaException sent
 * as the reply rather than thrown.
 */
package palio.services.designer;

import java.util.Collection;
import java.util.Date;

import palio.Instance;
import palio.PalioException;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PalioVersioningServiceAgent implements ServiceAgent {
	private final Instance instance;

	public PalioVersioningServiceAgent(Instance instance) {
		this.instance = instance;
	}
	
	public void removeNotificationListener(User user) {/* do nothing, no notifications about this requests */}
	public void addNotificationListener(User user) {/* do nothing, no notifications about this requests */}

	/**
	 * Expected layouts: GET_HISTORY [op, id]; CREATE_REVISION [op, name, Collection]; GET_ARCHIVE
	 * [op, id, Long]; GET_ARCHIVE_STATE [op, id, Date]. An element of another type causes a
	 * ClassCastException, which is thrown out of the method instead of being sent as a reply.
	 */
	public void handleCall(Object request, Call call) throws OmeaException {
		if (request instanceof Object[]) {
			Object[] data = (Object[]) request;
			String operation = (String) data[0];
			if (operation.equals("GET_HISTORY")) {
				try {
					// data[1] is id of object to show history
					call.say(DesignerServices.getPalioDesignerServer(instance).getHistory((OmeaObjectId) data[1]));
				} catch (PalioException e) {
					call.say(e.createTransportableException());
				}
			} else if (operation.equals("CREATE_REVISION")) {
				try {
					// data[1] is revision name
					DesignerServices.getPalioDesignerServer(instance).createRevision((String) data[1], (Collection) data[2]);
					call.say(CallParts.CONFIRMATION);
				} catch (PalioException e) {
					call.say(e.createTransportableException());
				}
			} else if (operation.equals("GET_ARCHIVE")) {
				try {
					// data[1] is id
					call.say(DesignerServices.getPalioDesignerServer(instance).getArchive((OmeaObjectId) data[1], (Long) data[2]));
				} catch (PalioException e) {
					call.say(e.createTransportableException());
				}
			} else if (operation.equals("GET_ARCHIVE_STATE")) {
				try {
					// data[1] is id
					// data[2] is date
					call.say(DesignerServices.getPalioDesignerServer(instance).getArchiveState((OmeaObjectId) data[1], (Date) data[2]));
				} catch (PalioException e) {
					call.say(e.createTransportableException());
				}
			} else {
				call.say(new OmeaException("Unknown operation request: " + operation));
			}
		} else {
			call.say(new OmeaException("Unknown request: " + request));
		}
	}
}
