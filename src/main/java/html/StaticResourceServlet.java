package html;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the servlets that send one StaticResource per request (html.media, FileServlet): answers
 * If-Modified-Since with 304, sets Last-Modified, type, length and disposition, copies the content
 * and sends 404 when there is no resource.
 */
public abstract class StaticResourceServlet extends HttpServlet
	{
		private static final long serialVersionUID = 3360134905318937401L;

		/**
		 * when true a missing resource gives the container's 404 page; a subclass that writes its own
		 * error pages clears it, and a missing resource for which it wrote none gets a bare 404 status
		 */
		protected boolean serveNotFound = true;

		/**
		 * Finds the resource the request names.
		 * @return the resource or null when there is none
		 */
		protected abstract StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response)
		throws IOException;

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
			{
				StaticResource resource = getStaticResource(request, response);
				if (resource == null)
					{
						if (serveNotFound && !response.isCommitted())
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
						else if (!response.isCommitted())
							response.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}

				InputStream in = resource.getInputStream();
				try
					{
						long lastModified = resource.getLastModified();
						if (lastModified > 0)
							{
								long ifModifiedSince = getIfModifiedSince(request);
								/* HTTP dates carry whole seconds */
								if (ifModifiedSince >= 0 && lastModified / 1000 <= ifModifiedSince / 1000)
									{
										response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
										return;
									}
								response.setDateHeader("Last-Modified", lastModified);
							}

						String mimeType = resource.getMimeType();
						if (mimeType == null && resource.getName() != null)
							mimeType = getServletContext().getMimeType(resource.getName());
						response.setContentType(mimeType != null ? mimeType : "application/octet-stream");

						if (resource.getSize() >= 0)
							response.setContentLengthLong(resource.getSize());

						StringBuilder disposition = new StringBuilder(resource.isAsAttachment() ? "attachment" : "inline");
						if (resource.getName() != null)
							disposition.append("; filename=\"").append(resource.getName().replace("\"", "")).append('"');
						response.setHeader("Content-Disposition", disposition.toString());

						if (in != null)
							{
								OutputStream out = response.getOutputStream();
								byte[] buf = new byte[8192];
								int len;
								while ((len = in.read(buf)) != -1)
									out.write(buf, 0, len);
								out.flush();
							}
					}
				finally
					{
						if (in != null)
							in.close();
					}
			}

		/* the If-Modified-Since date, or -1 when absent or unreadable */
		private static long getIfModifiedSince(HttpServletRequest request)
			{
				try
					{
						return request.getDateHeader("If-Modified-Since");
					}
				catch (IllegalArgumentException ex)
					{
						return -1;
					}
			}
	}
