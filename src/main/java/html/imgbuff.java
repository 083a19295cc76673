/*
 * Sends a resource held in the instance's buffer, looked up by the string key in _RowID, by
 * letting the buffered entry write itself to the response. A disabled or unknown instance, or a
 * key with no entry, produces a not-found error page through the run helpers instead. The thread
 * carries the instance and client address in its name while the request runs.
 */
package html;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;
import palio.pelements.buffered.PBufferedResource;

public class imgbuff extends HttpServlet
	{
		private static final long serialVersionUID = 264264871060030682L;
		
		public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
		{
			request.setCharacterEncoding(PalioConfig.getCharset());
			
			String InstanceName = ValidParameterReader.getParameter(request, "_Instance");
			Thread.currentThread().setName("jPALIO - "+InstanceName+" - html.imgbuff - "+request.getRemoteAddr());
			Instance _instance = PalioServer.getInstance(InstanceName);

			if (run.instanceEnabled(_instance, request))
			{
				String Txt = ValidParameterReader.getParameter(request, "_RowID");

				/* sending image/image-caption to outputstream */
				PBufferedResource res = (PBufferedResource)_instance.getPBuffer().get(Txt);
				if (res != null)
					res.output(response);
				else
					run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
			}
			else
				run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance")+InstanceName);
		
			Thread.currentThread().setName("Empty-html.imgbuff");
			}
	}
