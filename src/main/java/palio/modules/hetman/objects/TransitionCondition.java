package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.Result;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt warunku przejœcia.<br/>
 * Warunek planowanego przejœcia.</br>
 * </br>
 * Palio object code: <process prefix>.<destination nodeId>.condition
 * <br/>
 * <table class="description" cellpadding="0" cellspacing="2" border=0>
 * <tr><th>Palio object code:&nbsp;</th><td><process prefix>.<destination nodeId>.condition</td></tr>
 * <tr><th>Object class:&nbsp;</th><td>palio.modules.hetman.objects.TransitionCondition</td></tr>
 * <tr><th>Class extends:&nbsp;</th><td>palio.modules.hetman.objects.TransitionObject</td></tr>
 * <tr><th>Implements:&nbsp;</th><td>-</td></tr>
 * </table>
 *
 */
public class TransitionCondition extends TransitionObject
{

	/**
	 * Przyrostek kodu Palio obiektu.
	 */
	private static final String CONDITION_OBJECT_CODE_SUFFIX = "condition";
	
	/**
	 * Konstruktor obiektu.
	 * 
	 * @param transition Przejœcie.
	 * @param palioObjectCode Palio object code.
	 */
	public TransitionCondition(Transition transition, String palioObjectCode)
	{
		super(transition, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		return new StringBuilder()
			.append(this.transition.getProcess().getPrefix())
			.append(".").append(this.transition.getDestination().getId())
			.append(".").append(CONDITION_OBJECT_CODE_SUFFIX)
			.toString();
	}
	
	public Result execute(Object instanceId) throws PalioException, HetmanException
	{
		try
		{
			// The process-wide common condition runs first. An unsuccessful result stops here, so
			// the transition's own condition object never runs. A null result counts as a pass.
			Result commonConditionResult = this.getProcess().getProcessManager().checkCommonCondition(instanceId);
			if(commonConditionResult != null && !commonConditionResult.isSuccessful())
			{
				return commonConditionResult;
			}
			
			Object rslt = super.execute(instanceId);
			// Any return value that is not a Result, including null, is rejected with a
			// HetmanException.
			if(rslt == null || !(rslt instanceof Result))
			{
				throw new HetmanException(PResources.get("Module.Hetman.Error.Condition.InvalidReturnObjectType", Result.class));
			}
			return (Result) rslt;
		}
		catch(NoSuchObjectException ex)
		{
			Logger.warn(null, this.getTransition().getProcess().getName(), PResources.get("Module.Hetman.Warn.NoConditionObject", ex.getObjectCode()), ex, true);
			return Result.TRUE;
		}
	}
}
