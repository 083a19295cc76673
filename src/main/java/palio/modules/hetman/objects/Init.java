package palio.modules.hetman.objects;

/**
 * The initialization of a form: runs after its action, just before the form is shown.
 * Its default code is the form's code plus ".init".
 */
public class Init extends FormPartObject
{
	/**
	 * Suffix of the Palio object code.
	 */
	private static final String INIT_OBJECT_CODE_SUFFIX = "init";

	public Init(palio.modules.hetman.Process process, HetmanObject owner, String palioObjectCode)
	{
		super(process, owner, palioObjectCode, INIT_OBJECT_CODE_SUFFIX);
	}
}
