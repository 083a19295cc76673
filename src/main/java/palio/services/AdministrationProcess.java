package palio.services;

import torn.omea.net.User;

/**
 * A long administrative task of an instance (e.g. an import), run by InstanceAdministrator on a
 * thread of its own, one at a time per instance.
 */
public interface AdministrationProcess {

	/**
	 * Name of the process, shown in logs and in the name of its thread.
	 */
	String getProcessName();

	/**
	 * Does the work on the process thread, whose current user is the caller; the returned value
	 * is the result handed to dispatchResults.
	 */
	Object performProcess() throws Exception;

	/**
	 * Hands the result to the user who started the process: the value performProcess returned
	 * (CallParts.CONFIRMATION when it returned nothing else), or the transportable exception it
	 * failed with.
	 */
	void dispatchResults(User caller, Object result);
}
