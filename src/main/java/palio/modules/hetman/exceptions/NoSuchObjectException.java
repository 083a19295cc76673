package palio.modules.hetman.exceptions;

/**
 * The Palio object that a workflow object runs does not exist in the instance.
 */
public class NoSuchObjectException extends HetmanException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Code of the missing Palio object (null when the workflow object has no code).
	 */
	private final String objectCode;

	public NoSuchObjectException(String objectCode)
	{
		super("No Palio object with code " + objectCode);
		this.objectCode = objectCode;
	}

	public String getObjectCode()
	{
		return this.objectCode;
	}
}
