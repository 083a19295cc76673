package palio.modules.hetman.objects;

import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;

/**
 * An object belonging to a form (its action or its initialization). Its default code is the
 * form's code plus "." and the suffix of its kind.
 */
public abstract class FormPartObject extends HetmanObject
{
	/**
	 * The form the object belongs to.
	 */
	private final HetmanObject owner;

	/**
	 * Suffix of the Palio object code.
	 */
	private final String objectCodeSuffix;

	protected FormPartObject(palio.modules.hetman.Process process, HetmanObject owner, String palioObjectCode,
			String objectCodeSuffix)
	{
		super(process, palioObjectCode);
		this.owner = owner;
		this.objectCodeSuffix = objectCodeSuffix;
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		String ownerCode = this.owner.getPalioObjectCode();
		return ownerCode != null ? ownerCode + "." + this.objectCodeSuffix : null;
	}

	public Object execute(Object instanceId) throws PalioException, HetmanException
	{
		return super.execute(instanceId);
	}
}
