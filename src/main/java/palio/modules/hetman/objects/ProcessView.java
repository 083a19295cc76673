package palio.modules.hetman.objects;

import palio.Logger;
import palio.PalioException;
import palio.modules.hetman.exceptions.HetmanException;
import palio.modules.hetman.exceptions.NoSuchObjectException;
import palio.resources.PResources;

/**
 * Obiekt, który jest wykonywany w przypadku gdy hetman nie mo¿e wykonaæ przejœcia.
 *
 * <table class="description" cellpadding="0" cellspacing="2" border=0>
 * <tr><th>Palio object code:&nbsp;</th><td><process prefix>.view</td></tr>
 * <tr><th>Object class:&nbsp;</th><td>palio.modules.hetman.objects.ProcessView</td></tr>
 * <tr><th>Class extends:&nbsp;</th><td>palio.modules.hetman.objects.HetmanObject</td></tr>
 * <tr><th>Implements:&nbsp;</th><td>-</td></tr>
 * </table>
 */
public class ProcessView extends HetmanObject
{
	/**
	 * Przyrostek kodu Palio obiektu.
	 */
	private static final String VIEW_OBJECT_CODE_SUFFIX = "view";
	
	/**
	 * Konstruktor obiektu.
	 * 
	 * @param process Proces hetmana.
	 * @param palioObjectCode Palio object code.
	 */
	public ProcessView(palio.modules.hetman.Process process, String palioObjectCode)
	{
		super(process, palioObjectCode);
	}

	@Override
	protected String getDefaultPalioObjectCode()
	{
		// The default code is the process prefix plus ".view"; prefix "p" gives "p.view".
		return new StringBuilder()
			.append(this.getProcess().getPrefix())
			.append(".").append(VIEW_OBJECT_CODE_SUFFIX)
			.toString();
	}
	
	public void execute(Object instanceId, String infoMessage, String errorMessage) throws PalioException, HetmanException
	{
		try
		{
			super.execute(instanceId, infoMessage, errorMessage);
		}
		catch(NoSuchObjectException ex)
		{
			Logger.error(null, this.getProcess().getName(), PResources.get("Module.Hetman.Error.NoViewObject", ex.getObjectCode()), ex, true);
			throw new HetmanException(PResources.get("Module.Hetman.Error.NoViewObject", ex.getObjectCode()), ex);
		}
	}	
}
