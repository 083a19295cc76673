package palio.modules.hetman;

/**
 * What a condition or an action of the workflow answers: whether the transition may go on.
 * Condition and action objects must return one.
 */
public class Result
{
	/**
	 * The answer that lets the transition go on; also taken when a condition or action object
	 * is missing.
	 */
	public static final Result TRUE = new Result(true);

	private final boolean successful;

	public Result(boolean successful)
	{
		this.successful = successful;
	}

	public boolean isSuccessful()
	{
		return this.successful;
	}
}
