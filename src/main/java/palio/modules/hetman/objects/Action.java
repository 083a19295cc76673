package palio.modules.hetman.objects;

/**
 * The action of a form: runs before the form is shown, to handle what was sent from it.
 * Its default code is the form's code plus ".action".
 */
public class Action extends FormPartObject
{
	/**
	 * Suffix of the Palio object code.
	 */
	private static final String ACTION_OBJECT_CODE_SUFFIX = "action";

	public Action(palio.modules.hetman.Process process, HetmanObject owner, String palioObjectCode)
	{
		super(process, owner, palioObjectCode, ACTION_OBJECT_CODE_SUFFIX);
	}
}
