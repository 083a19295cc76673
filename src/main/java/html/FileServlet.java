/*
 * Serves files from a directory on disk as static resources, with the StaticResourceServlet base
 * class sending them. init fixes the directory once. getStaticResource then maps each request's
 * path info onto that directory. It returns null when there is no path info, when the path
 * resolves outside the directory, when the file does not exist, or when the file cannot be opened.
 */
package html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import palio.Logger;
import palio.config.PalioConfig;

public class FileServlet extends StaticResourceServlet
	{
		private static final long serialVersionUID = -942382652191531816L;
		public static final String PARAM_BASE_PATH = "basePath";
		/**
		 * Resources base Path
		 */
		private File basePath;

		@Override
		public void init()
		throws ServletException
			{
				/* reading init parameter or using default */
				String localBasePath = getServletConfig().getInitParameter(PARAM_BASE_PATH);

				// Without the init parameter the directory is "static" under the configured base
				// dir, so a base dir of /opt/palio gives /opt/palio/static.
				basePath =localBasePath != null ? new File(localBasePath) : new File(PalioConfig.getBaseDir(), "static");
			}

		@Override
		protected StaticResource getStaticResource(HttpServletRequest request, HttpServletResponse response)
			{
				if (request.getPathInfo() == null)
					return null;

				// File(parent, child) resolves a leading "/" under basePath, so "/css/a.css"
				// becomes basePath/css/a.css; ".." segments are kept at this point, which is why
				// the canonical-path check follows.
				File file = new File(basePath, request.getPathInfo());
				
				if (! isInsideBasePath(file))
					return null;

				if (! file.exists())
					return null;

				StaticResource resource = null;
				try
					{
						// Only the bare file name is passed, with null in the slot where media
						// passes the MIME type; the stream opened here is handed to the resource.
						resource = new StaticResource(file.getName(), null, file.lastModified(), file.length(), new BufferedInputStream(new FileInputStream(file)));
					}
				catch (FileNotFoundException ex)
					{
						Logger.error("html.FileServlet: " + ex.toString());
						resource = null;
					}

				return resource;
			}

		/* checks that the resolved file lies within the resources base path */
		private boolean isInsideBasePath(File file)
			{
				try
					{
						String base = basePath.getCanonicalPath();
						String path = file.getCanonicalPath();
						String prefix = base.endsWith(File.separator) ? base : base + File.separator;
						// The separator is appended so that with base /srv/static a path
						// /srv/static2/x does not match by prefix; canonical paths also resolve
						// ".." and symbolic links before the comparison.
						return path.equals(base) || path.startsWith(prefix);
					}
				catch (IOException ex)
					{
						Logger.error("html.FileServlet: " + ex.toString());
						// A path that cannot be canonicalised is treated as outside the base, so
						// the request gets no resource.
						return false;
					}
			}
	}
