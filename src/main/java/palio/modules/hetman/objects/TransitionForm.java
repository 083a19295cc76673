/*
 * Runs a transition's form step in a fixed order: the form's action object, then its init object,
 * then the form object itself. The form object's default code joins the process prefix, the
 * destination node id and "form" with dots, so prefix "p" and node "n1" give "p.n1.form". A
 * missing action or init object is skipped silently, and a missing form object only logs a
 * warning. Any other exception stops the sequence and propagates to the caller.
 */
package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.Transition;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt formularza przejœcia.</br>
 * </br>
 * Palio object code: <process prefix>.<destination nodeId>.form
 * <br/>
 * <table class="description" cellpadding="0" cellspacing="2" border=0>
 * <tr><th>Palio object code:&nbsp;</th><td><process prefix>.<destination nodeId>.form</td></tr>
 * <tr><th>Object class:&nbsp;</th><td>palio.modules.hetman.objects.TransitionForm</td></tr>
 * <tr><th>Class extends:&nbsp;</th><td>palio.modules.hetman.objects.TransitionObject</td></tr>
 * <tr><th>Implements:&nbsp;</th><td>-</td></tr>
 * </table>
 */
public class TransitionForm extends TransitionObject
{
	/**
	 * Przyrostek kodu Palio obiektu.
	 */
	private static final String FORM_OBJECT_CODE_SUFFIX = "form";
	
	/**
	 * Field initializers run after the superclass constructor returns, so super.process is already
	 * set here. Both helpers receive this form.
	 */
	private final Action action = new Action(super.process, this, null);
	private final Init init = new Init(super.process, this, null);
	
	public TransitionForm(Transition transition, String palioObjectCode)
	{
		super(transition, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		return new StringBuilder()
			.append(this.transition.getProcess().getPrefix())
			.append(".").append(this.transition.getDestination().getId())
			.append(".").append(FORM_OBJECT_CODE_SUFFIX)
			.toString();
	}
	
	public void execute(Object instanceId) throws PalioException, HetmanException
	{
		try
		{
			this.action.execute(instanceId);
		}
		catch(NoSuchObjectException ignored)
		{
		}
    	try
    	{
    		this.init.execute(instanceId);
    	}
    	catch(NoSuchObjectException ignored)
    	{	
    	}
		try
		{
			super.execute(instanceId);
		}
		catch(NoSuchObjectException ex)
		{
			Logger.warn(null, this.getTransition().getProcess().getName(), PResources.get("Module.Hetman.Warn.NoFormObject", ex.getObjectCode()), ex, true);
		}
	}
}
