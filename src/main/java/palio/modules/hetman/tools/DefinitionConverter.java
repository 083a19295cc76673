/*
 * Converts a UML process definition by running the bundled uml2hetman.xsl stylesheet over the
 * input XML. The process name, prefix and manager are passed as stylesheet parameters, with UTF-8
 * used for input and output.
 */
package palio.modules.hetman.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import palio.PalioException;
import palio.modules.Xml;

public class DefinitionConverter
{
	public static String fromUML(String processName, String processPrefix, String processManager, String inputXml)
		throws PalioException
	{
		try
		{
			String xsl = HetmanTools.getResourceAsString("/xslt/uml2hetman.xsl", null);
			
			Map<String, String> params = new HashMap<String, String>(3, 1.0f);
			params.put("processName", processName);
			params.put("processPrefix", processPrefix);
			params.put("processManager", processManager);
	
			return Xml.transform(inputXml, xsl, params, "UTF-8", "UTF-8");
		}
		catch(IOException ex)
		{
			// A failure reading the stylesheet is rethrown wrapped as a PalioException.
			throw PalioException.putException(ex);
		}
	}
}
