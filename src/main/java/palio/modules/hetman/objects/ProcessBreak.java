package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt, który jest wykonywany przy wychodzeniu z procedury procesu.</br>
 * </br>
 * Palio object code: <process prefix>.break
 * <br/>
 * <table class="description" cellpadding="0" cellspacing="2" border=0>
 * <tr><th>Palio object code:&nbsp;</th><td><process prefix>.break</td></tr>
 * <tr><th>Object class:&nbsp;</th><td>palio.modules.hetman.objects.ProcessBreak</td></tr>
 * <tr><th>Class extends:&nbsp;</th><td>palio.modules.hetman.objects.HetmanObject</td></tr>
 * <tr><th>Implements:&nbsp;</th><td>-</td></tr>
 * </table>
 */
public class ProcessBreak extends HetmanObject
{
	/**
	 * Przyrostek kodu Palio obiektu.
	 */
	private static final String BREAK_OBJECT_CODE_SUFFIX = "break";
	
	/**
	 * Konstruktor obiektu.
	 * 
	 * @param process Proces hetmana.
	 * @param palioObjectCode Palio object code.
	 */
	public ProcessBreak(palio.modules.hetman.Process process, String palioObjectCode)
	{
		super(process, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		// The default code is the process prefix plus ".break"; prefix "p" gives "p.break".
		return new StringBuilder()
			.append(this.getProcess().getPrefix())
			.append(".").append(BREAK_OBJECT_CODE_SUFFIX)
			.toString();
	}

	public void execute(Object instanceId, String message) throws PalioException, HetmanException
	{
		try
		{
			super.execute(instanceId, message);
		}
		catch(NoSuchObjectException ex)
		{
			Logger.error(null, this.getProcess().getName(), PResources.get("Module.Hetman.Error.NoBreakObject", ex.getObjectCode()), null, true);
			throw new HetmanException(PResources.get("Module.Hetman.Error.NoBreakObject", ex.getObjectCode()), ex);
		}
	}
}
