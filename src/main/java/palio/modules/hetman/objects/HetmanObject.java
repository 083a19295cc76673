package palio.modules.hetman.objects;

import palio.Instance;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.pelements.PObject;

/**
 * A workflow (hetman) object: a Palio object of the current instance that a process runs at
 * one of its steps. Its code is the one given to the constructor or, when that is null, the
 * default code the subclass derives from the process (e.g. &lt;process prefix&gt;.break).
 */
public abstract class HetmanObject
{
	/**
	 * The process the object belongs to.
	 */
	protected final palio.modules.hetman.Process process;

	/**
	 * The code given to the constructor; null means the default code.
	 */
	private final String palioObjectCode;

	public HetmanObject(palio.modules.hetman.Process process, String palioObjectCode)
	{
		this.process = process;
		this.palioObjectCode = palioObjectCode;
	}

	public palio.modules.hetman.Process getProcess()
	{
		return this.process;
	}

	/**
	 * The code used when none was given; null when there is none.
	 */
	protected abstract String getDefaultPalioObjectCode();

	/**
	 * The code of the Palio object to run. The default code is asked for on each call, so a
	 * subclass may derive it from fields it sets after this constructor.
	 */
	public String getPalioObjectCode()
	{
		return this.palioObjectCode != null ? this.palioObjectCode : getDefaultPalioObjectCode();
	}

	/**
	 * Runs the Palio object in the current request with the arguments (instanceId, args...)
	 * and returns what it returns.
	 * 
	 * @throws NoSuchObjectException when the instance has no object with the code
	 */
	public Object execute(Object instanceId, Object... args) throws PalioException, HetmanException
	{
		String code = getPalioObjectCode();
		Instance instance = Instance.getCurrent().getInstance();
		Long id = null;
		try
		{
			// the instance reports an unknown code as an error, taken here as absence
			id = code != null ? instance.getElementByCodeCache().getObject(code) : null;
		}
		catch(PalioException ex)
		{
		}
		if(id == null)
		{
			throw new NoSuchObjectException(code);
		}
		PObject object = instance.getObject(id);
		Object[] params = new Object[args.length + 1];
		params[0] = instanceId;
		System.arraycopy(args, 0, params, 1, args.length);
		return object.execute(params);
	}
}
