package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.Result;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt akcji przejœcia.<br/>
 * Procedura hetmana zwi¹zana z przejœciem.</br>
 * </br>
 * Palio object code: <process prefix>.<destination nodeId>.action.
 * </br>
 * <table class="description" cellpadding="0" cellspacing="2" border=0>
 * <tr><th>Palio object code:&nbsp;</th><td><process prefix>.<destination nodeId>.action</td></tr>
 * <tr><th>Object class:&nbsp;</th><td>palio.modules.hetman.objects.TransitionAction</td></tr>
 * <tr><th>Class extends:&nbsp;</th><td>palio.modules.hetman.objects.TransitionObject</td></tr>
 * <tr><th>Implements:&nbsp;</th><td>-</td></tr>
 * </table>
 */
public class TransitionAction extends TransitionObject
{
	/**
	 * Przyrostek kodu Palio obiektu.
	 */
	private static final String ACTION_OBJECT_CODE_SUFFIX = "action";
		
	/**
	 * Konstruktor obiektu.
	 * 
	 * @param transition Przejœcie.
	 * @param palioObjectCode Palio object code.
	 */
	public TransitionAction(Transition transition, String palioObjectCode)
	{
		super(transition, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		// The code is built from the destination node, not the source; prefix "p" and node "n2"
		// give "p.n2.action".
		return new StringBuilder()
			.append(this.transition.getProcess().getPrefix())
			.append(".").append(this.transition.getDestination().getId())
			.append(".").append(ACTION_OBJECT_CODE_SUFFIX)
			.toString();
	}
	
	/**
	 * Wykonuje akcje przejœcia.
	 * 
	 * @param instanceId Identyfikator instancji.
	 */
	public Result execute(Object instanceId) throws PalioException, HetmanException
	{
		Object rslt = null;
		try
		{
			rslt = super.execute(instanceId);
			// Any return value that is not a Result, including null, is rejected rather than
			// treated as success or failure.
			if(rslt == null || !(rslt instanceof Result))
			{
				throw new HetmanException(PResources.get("Module.Hetman.Error.Action.InvalidReturnObjectType", Result.class));
			}
			return (Result) rslt;
		}
		catch(NoSuchObjectException ex)
		{
			Logger.warn(null, this.getTransition().getProcess().getName(), PResources.get("Module.Hetman.Warn.NoActionObject", ex.getObjectCode()), ex, true);
			return Result.TRUE;
		}
	}
}
