package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt, który jest wykonywany w razie wyst¹pienia wyj¹tku przy wykonywaniu
 * jakiejkolwiek procedury obiektu zwi¹zanego z procesem.</br>
 *
 * <table class="description" cellpadding="0" cellspacing="2" border=0>
 * <tr><th>Palio object code:&nbsp;</th><td><process prefix>.error</td></tr>
 * <tr><th>Object class:&nbsp;</th><td>palio.modules.hetman.objects.ProcessError</td></tr>
 * <tr><th>Class extends:&nbsp;</th><td>palio.modules.hetman.objects.HetmanObject</td></tr>
 * <tr><th>Implements:&nbsp;</th><td>-</td></tr>
 * </table>
 */
public class ProcessError extends HetmanObject
{
	/**
	 * Przyrostek kodu Palio obiektu.
	 */
	private static final String ERROR_OBJECT_CODE_SUFFIX = "error";
	
	/**
	 * Konstruktor obiektu.
	 * 
	 * @param process Proces hetmana.
	 * @param palioObjectCode Palio object code.
	 */
	public ProcessError(palio.modules.hetman.Process process, String palioObjectCode)
	{
		super(process, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		// The default code is the process prefix plus ".error"; prefix "p" gives "p.error".
		return new StringBuilder()
			.append(this.getProcess().getPrefix())
			.append(".").append(ERROR_OBJECT_CODE_SUFFIX)
			.toString();
	}

	public void execute(Object instanceId, Throwable exception) throws PalioException, HetmanException
	{
		try
		{
			super.execute(instanceId, exception);
		}
		catch(NoSuchObjectException ex)
		{
			Logger.error(null, this.getProcess().getName(), PResources.get("Module.Hetman.Error.NoErrorObject", ex.getObjectCode()), ex, true);
			throw new HetmanException(PResources.get("Module.Hetman.Error.NoErrorObject", ex.getObjectCode()), ex);
		}
	}
}
