/*
 * Streams files bundled on the class path under "resources/" next to this class, named by
 * _fileName, to the client. Names containing ".." are refused. The resource's modification time is
 * compared in whole seconds with If-Modified-Since to answer 304. Otherwise the body is copied in
 * 1 KB chunks with a MIME type from _mimeType or from the URL connection. A name with no matching
 * resource is logged and answered with a not-found page.
 */
package html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Instance;
import palio.Logger;
import palio.Messages;
import palio.PalioServer;
import palio.config.PalioConfig;

/** embed - serves javascript & css resources */
public class resource extends HttpServlet
	{
		private static final long serialVersionUID = 8166205589018865920L;

		protected final void service(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException 
			{
				request.setCharacterEncoding(PalioConfig.getCharset());
				
				String InstanceName = ValidParameterReader.getParameter(request, "_Instance");
				Thread.currentThread().setName("jPALIO - "+InstanceName+" - html.resource - "+request.getRemoteAddr());
				Instance _instance = PalioServer.getInstance(InstanceName);
				
				try
					{
						if (run.instanceEnabled(_instance, request))
							{
								long Header = request.getDateHeader("If-Modified-Since");
								
								String fileName = ValidParameterReader.getParameter(request, "_fileName");
								// Any name containing "..", even inside a file name, is refused
								// with a not-found page.
								if (fileName.contains(".."))
									{
										run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
										return;
									}

								// The lookup is relative to the html package, so _fileName
								// "js/app.js" loads html/resources/js/app.js from the class path.
								URL _url = resource.class.getResource("resources/"+fileName);
								URLConnection _conn = _url.openConnection();
								long lastModified = _conn.getLastModified();
								// HTTP dates carry no milliseconds, so times are compared in whole
								// seconds: 5123 ms and 5000 ms both give 5 and produce a 304.
								if (lastModified / 1000 == Header / 1000)
									{
										// The connection's stream is closed before answering 304
										// so the resources it holds are released.
										_conn.getInputStream().close();
										response.setStatus(304);
										return;
									}
								else
									{
										/* reading the resource by name ... */
										response.setDateHeader("Last-Modified", lastModified);
										
										InputStream in = _conn.getInputStream();
										try
											{
												String mimeType = ValidParameterReader.getParameter(request, "_mimeType");
												if (mimeType == null)
													mimeType = _conn.getContentType();
												// An explicit _mimeType wins over the type the
												// connection reports, and the configured charset is
												// appended in both cases.
												response.setContentType(mimeType+"; charset="+PalioConfig.getCharset());
												// Only the last path segment goes into the header,
												// so "js/app.js" is sent as filename=app.js.
												response.setHeader("Content-disposition", "inline; filename=" + fileName.substring(fileName.lastIndexOf('/')+1));

												OutputStream out = response.getOutputStream();
							
												byte [] buf = new byte[1024];
												int len;
												while ((len=in.read(buf)) != -1)
													out.write(buf, 0, len);
												
												out.flush();
												out.close();
											}
										finally
											{
												in.close();
											}
									}
							}
						else
							run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoInstance")+InstanceName);
					}
				catch (NullPointerException ex)
					{
						/* this exception is thrown when there is no resource with that name... */
						Logger.error(_instance, "html.resource: "+ex);
						response.setStatus(302);
						// Status 302 is set first, then the not-found page is written.
						run.mainErrorFormatNotFound(response, Messages.getLabel("Error.NoResource"));
					}
				finally
					{
						Thread.currentThread().setName("Empty-html.resource");
					}
			}
	}
