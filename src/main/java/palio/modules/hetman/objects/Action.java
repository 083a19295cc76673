package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;

/**
 * The action of a form: runs before the form is shown, to handle what was sent from it.
 * Its default code is the form's code plus ".action".
 */
public class Action extends HetmanObject
{
	/**
	 * Suffix of the Palio object code.
	 */
	private static final String ACTION_OBJECT_CODE_SUFFIX = "action";

	/**
	 * The form the action belongs to.
	 */
	private final HetmanObject owner;

	public Action(palio.modules.hetman.Process process, HetmanObject owner, String palioObjectCode)
	{
		super(process, palioObjectCode);
		this.owner = owner;
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		String ownerCode = this.owner.getPalioObjectCode();
		return ownerCode != null ? ownerCode + "." + ACTION_OBJECT_CODE_SUFFIX : null;
	}

	public Object execute(Object instanceId) throws PalioException, HetmanException
	{
		return super.execute(instanceId);
	}
}
