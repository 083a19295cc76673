/*
 * Runs the form of a group of transitions in the same order as a single transition's form: action
 * object, then init object, then the form object. Missing action or init objects are skipped, and
 * a missing form object is only logged as a warning. The group is kept only to hand its transition
 * list to callers.
 */
package palio.modules.hetman.objects;

import java.util.LinkedList;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.Transition;
import palio.modules.hetman.TransitionsGroup;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt formularza grupy przejœæ.
 */
public class TransitionsGroupForm extends HetmanObject
{

	
	private final TransitionsGroup group;
	private final Action action;
	private final Init init;
	
	/**
	 * Konstruktor obiektu.
	 * 
	 * @param process Proces hetmana.
	 * @param group Grupa przejœæ.
	 * @param palioObjectCode Palio object code.
	 */
	public TransitionsGroupForm(palio.modules.hetman.Process process, TransitionsGroup group, String palioObjectCode)
	{
		super(process, palioObjectCode);
		this.group = group;
		// Built in the constructor body after super(...) so super.process is set. Init is created
		// before action, but execute still runs action first.
		this.init = new Init(super.process, this, null);
		this.action = new Action(super.process, this, null);
	}
	
	@Override
	protected String getDefaultPalioObjectCode()
	{
		// Unlike the transition forms, no default object code is composed here.
		return null;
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
			Logger.warn(null, this.process.getName(), PResources.get("Module.Hetman.Warn.NoFormObject", ex.getObjectCode()), ex, true);
		}
	}
	
	public LinkedList<Transition> getTransitions()
	{
		return this.group.getTransitions();
	}
}
