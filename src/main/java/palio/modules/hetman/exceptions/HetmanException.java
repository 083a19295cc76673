package palio.modules.hetman.exceptions;

/**
 * An error of the workflow (hetman): a process object is missing or gave a wrong answer.
 */
public class HetmanException extends Exception
{
	private static final long serialVersionUID = 1L;

	public HetmanException(String message)
	{
		super(message);
	}

	public HetmanException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
