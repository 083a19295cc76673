package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;

/**
 * The initialization of a form: runs after its action, just before the form is shown.
 * Its default code is the form's code plus ".init".
 */
public class Init extends HetmanObject
{
	/**
	 * Suffix of the Palio object code.
	 */
	private static final String INIT_OBJECT_CODE_SUFFIX = "init";

	/**
	 * The form the initialization belongs to.
	 */
	private final HetmanObject owner;

	public Init(palio.modules.hetman.Process process, HetmanObject owner, String palioObjectCode)
	{
		super(process, palioObjectCode);
		this.owner = owner;
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		String ownerCode = this.owner.getPalioObjectCode();
		return ownerCode != null ? ownerCode + "." + INIT_OBJECT_CODE_SUFFIX : null;
	}

	public Object execute(Object instanceId) throws PalioException, HetmanException
	{
		return super.execute(instanceId);
	}
}
