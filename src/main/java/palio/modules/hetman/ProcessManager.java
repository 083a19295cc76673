package palio.modules.hetman;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;

/**
 * Decides what holds for the whole process: its common condition is checked before the
 * condition of every transition.
 */
public interface ProcessManager
{
	/**
	 * Checks the condition common to all transitions of a process instance. An unsuccessful
	 * result stops the transition; null lets it go on.
	 */
	Result checkCommonCondition(Object instanceId) throws PalioException, HetmanException;
}
