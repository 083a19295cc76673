package palio.modules.hetman.tools;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the workflow (hetman) tools.
 */
public class HetmanTools
{
	/**
	 * Reads a classpath resource (an absolute path such as "/xslt/uml2hetman.xsl") as text in the
	 * given charset; a null charset reads UTF-8.
	 * 
	 * @throws FileNotFoundException when there is no such resource
	 */
	public static String getResourceAsString(String path, String charset) throws IOException
	{
		InputStream in = HetmanTools.class.getResourceAsStream(path);
		if(in == null)
		{
			throw new FileNotFoundException("No resource " + path);
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}
			return out.toString(charset != null ? charset : "UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
