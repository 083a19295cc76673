package palio.pelements.buffered;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * A resource made by page code and kept for a short time in the instance's PBuffer, until
 * html.imgbuff sends it to the browser.
 */
public interface PBufferedResource
{
	/**
	 * Writes the resource, with its headers, to the response.
	 */
	void output(HttpServletResponse response) throws IOException;
}
