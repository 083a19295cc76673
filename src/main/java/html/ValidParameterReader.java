package html;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads request parameters for the html.* servlets and Current.
 * The URLs and redirects the server writes join parameters with "&amp;", so a browser or client that
 * does not unescape them sends a parameter named "amp;NAME"; both spellings are accepted here.
 */
public final class ValidParameterReader
	{
		/** prefix left on a parameter name by an unescaped "&amp;" separator */
		private static final String AMP_PREFIX = "amp;";

		private ValidParameterReader()
			{
			}

		/**
		 * Returns the value of the named parameter, or of "amp;"+name when the plain name is absent.
		 * @return the value or null when neither form was sent
		 */
		public static String getParameter(HttpServletRequest request, String name)
			{
				String value = request.getParameter(name);
				if (value == null)
					value = request.getParameter(AMP_PREFIX + name);
				return value;
			}

		/**
		 * As getParameter, but an empty value gives null.
		 */
		public static String getNoEmptyParameter(HttpServletRequest request, String name)
			{
				String value = getParameter(request, name);
				return (value == null || value.length() == 0) ? null : value;
			}

		/**
		 * Returns a received parameter name without the "amp;" prefix of an unescaped separator.
		 */
		public static String getParameterName(String name)
			{
				if (name != null && name.startsWith(AMP_PREFIX))
					return name.substring(AMP_PREFIX.length());
				return name;
			}
	}
