package palio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import palio.config.PalioConfig;

/**
 * Utility methods: date formats, Y/N booleans, URL checksums, URL encoding and
 * decoding and manifest reading.
 */
final public class Utils
{

	public final static String dateFormat = "dd-MM-yyyy";
	public final static String timeStampFormat1 = "dd-MM-yyyy H:mm:ss";
	public final static String timeStampFormat2 = "dd-MM-yyyy H:mm";
	public final static String dateTimeFormatFromYear = "yyyy-MM-dd HH:mm:ss";
	public final static String dateTimeFormatFromYearNoSec = "yyyy-MM-dd HH:mm";
	public final static String dateFormatFromYear = "yyyy-MM-dd";
	public final static String dateTimeFormatNoSpace = "yyyyMMdd_HHmmss";

	private final static String YES = "Y";
	private final static String NO = "N";
	private static final Pattern AMPERSAND_REGEX = Pattern.compile("&");

	public static boolean getBoolean(final Object value)
	{
		return (YES.equals(value));
	}

	public static String setBoolean(final boolean value)
	{
		return value ? YES : NO;
	}

	public static boolean isFilled(final String value)
	{
		return ((value != null) && !value.isEmpty());
	}

	public static void addCheckSum(final String SID, final StringBuilder query, final int offset)
	{
		int pos = query.length();
		int hashPos = query.indexOf("#", offset);
		String anchor = null;
		if (hashPos >= 0)
		{
			anchor = query.substring(hashPos);
			query.delete(hashPos, query.length());
			pos = hashPos;
		}
		String prepared = query.append(SID).substring(offset);
		if (!prepared.contains("&amp;"))
		{
			prepared = AMPERSAND_REGEX.matcher(prepared).replaceAll("&amp;");
		}
		final int checkSum = prepared.hashCode();
		query.delete(pos, query.length());
		query.append(query.indexOf("?") < 0 ? '?' : "&amp;").append("_CheckSum=").append(checkSum);
		if (anchor != null)
		{
			query.append(anchor);
		}
	}

	public static String HTTPaddCheckSum(final String SID, final StringBuilder query, final int offset)
	{
		addCheckSum(SID, query, offset);
		return query.toString();
	}

	/**
	 * Appends the checksum of the query, computed with the SID of the instance.
	 * 
	 * @param instance instance whose SID is used
	 * @param query query to which the checksum is appended
	 * @param offset start of the checked part of the query
	 */
	@Deprecated
	public static void HTTPaddCheckSum(final Instance instance, final StringBuilder query, final int offset)
	{
		HTTPaddCheckSum(instance.getSID(), query, offset);
		
	}

	@Deprecated
	public static void HTTPaddCheckSum(final Instance instance, final StringBuffer query, final int offset)
	{
		final StringBuilder buf = new StringBuilder(query);
		HTTPaddCheckSum(instance, buf, offset);
		query.setLength(0);
		query.append(buf);
		
	}

	public static void main(final String[] args) throws PalioException
	{
		HTTPverifyCheckSum(null,
				"http://203.0.113.10/app/html.run?_SessionUrl=false&_PageID=44&_Instance=portal&email=user%40mail.example&target=district&rh=login&_LoginID=44&password=PLACEHOLDER&_CheckSum=-1163754020");
	}

	/**
	 * Verifies the checksum of the URL against the SID of the instance.
	 * 
	 * @param instance instance whose SID is used
	 * @param query checked URL
	 * @throws PalioException when the checksum is missing or wrong
	 */
	public static void HTTPverifyCheckSum(final Instance instance, final String query) throws PalioException
	{
		
		String strDecode = query;
		if (!query.contains("&amp;"))
		{
			strDecode = AMPERSAND_REGEX.matcher(query).replaceAll("&amp;");
		}
		
		int checkSumStringLength = "&amp;_CheckSum=".length();
		int sumPos = strDecode.indexOf("&amp;_CheckSum=");
		
		if (sumPos < 0)
		{
			sumPos = strDecode.indexOf("?amp;_CheckSum=");
			checkSumStringLength = "?amp;_CheckSum=".length();
			if (sumPos == -1)
			{
				sumPos = strDecode.indexOf("?_CheckSum=");
				checkSumStringLength = "?_CheckSum=".length();
			}
		}

		if (sumPos >= 0)
		{
			final int hashPos = strDecode.lastIndexOf('#', sumPos + checkSumStringLength);
			final int checksum = Integer.parseInt(hashPos > 0 ? strDecode.substring(sumPos + checkSumStringLength, hashPos) : strDecode.substring(sumPos
					+ checkSumStringLength));
			final StringBuilder buf = new StringBuilder(512).append(strDecode.substring(0, sumPos)).append(instance.getSID());
			String prepared = buf.toString();
			final int verified = prepared.hashCode();
			if (checksum == verified)
			{
				return;
			}
			else
			{
				prepared = prepared.replace("&amp;", "&");
				final int verified2 = prepared.hashCode();
				if (checksum == verified2)
				{
					return;
				}
			}

		}
		throw new PalioException(400, Messages.getLabel("Error.WrongAddress"));
	}

	//
	// percent-encoded form of every byte value
	//

	final static String[] hex = new String[256];
	static
	{
		final String hv = "0123456789abcdef";
		for (int i = 0; i < 16; i++)
		{
			for (int j = 0; j < 16; j++)
			{
				hex[i * 16 + j] = "%" + hv.charAt(i) + hv.charAt(j);
			}
		}
	}

	/**
	 * Encodes the URL with {@link URLEncoder} in the charset of {@link PalioConfig#getCharset()}.
	 * 
	 * @param url encoded text
	 * @return encoded text
	 * @throws RuntimeException when encoding fails
	 */
	@Deprecated
	public static String urlEncode(final String url)
	{
		try
		{
			return URLEncoder.encode(url, PalioConfig.getCharset());
		}
		catch (final Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public final static String UrlCharsUndefined = "&=#/*-._";

	/**
	 * Encodes the characters of the URL from offset as UTF-8. Printable ASCII
	 * characters are copied, others are percent-encoded.
	 * 
	 * @param in
	 * @param out
	 * @param offset
	 */
	public static void encodeURL(final CharSequence in, final StringBuilder out, final int offset)
	{
		final int len = in.length();
		if (offset > 0)
		{
			out.append(in.subSequence(0, offset));
		}

		for (int i = offset; i < len; i++)
		{
			final int ch = in.charAt(i);
			if ('A' <= ch && ch <= 'Z')
			{ // 'A'..'Z' : copied
				out.append((char) ch);
			}
			else if ('a' <= ch && ch <= 'z')
			{ // 'a'..'z' : copied
				out.append((char) ch);
			}
			else if ('0' <= ch && ch <= '9')
			{ // '0'..'9' : copied
				out.append((char) ch);
			}
			else if (UrlCharsUndefined.indexOf(ch) != -1)
			{ // characters of UrlCharsUndefined : copied
				out.append((char) ch);
			}
			else if (ch > 32 && ch <= 126)
			{ // other printable ASCII : copied
				out.append((char) ch);
			}
			else if (ch > 32 && ch != 126)
			{ // non-ASCII : two or three UTF-8 bytes
				if (ch <= 0x7ff)
				{
					out.append(hex[0xc0 | (ch >> 6)]);
					out.append(hex[0x80 | (ch & 0x3F)]);
				}
				else
				{
					out.append(hex[0xE0 | (ch >> 12)]);
					out.append(hex[0x80 | ((ch >> 6) & 0x3F)]);
					out.append(hex[0x80 | (ch & 0x3F)]);
				}
			}
			else
			{
				out.append(hex[ch]);
			}
		}
	}

	public static String urlEncode(final CharSequence in, final StringBuilder out, final int offset)
	{
		encodeURL(in, out, offset);
		return out.toString();
	}

	/**
	 * Decodes the URL with {@link URLDecoder} in the charset of {@link PalioConfig#getCharset()}.
	 * 
	 * @param url decoded text
	 * @return decoded text
	 */
	@Deprecated
	public static String urlDecode(final String url)
	{
		try
		{
			return URLDecoder.decode(url, PalioConfig.getCharset());
		}
		catch (final Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes a percent-encoded UTF-8 URL segment into sbuf.
	 *
	 * @param sbuf
	 * @param s
	 */
	public static void urlDecode(final StringBuilder sbuf, final CharSequence s)
	{
		int b, ch, sumb = 0;
		for (int i = 0, more = -1; i < s.length(); i++)
		{
			/* Get next byte b from URL segment s */
			switch (ch = s.charAt(i))
			{
			case '%':
				ch = s.charAt(++i);
				final int hb = (Character.isDigit((char) ch) ? ch - '0' : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
				ch = s.charAt(++i);
				final int lb = (Character.isDigit((char) ch) ? ch - '0' : 10 + Character.toLowerCase((char) ch) - 'a') & 0xF;
				b = (hb << 4) | lb;
				break;
			default:
				b = ch;
			}
			/* Decode byte b as UTF-8, sumb collects incomplete chars */
			if ((b & 0xc0) == 0x80)
			{ // 10xxxxxx (continuation byte)
				sumb = (sumb << 6) | (b & 0x3f); // Add 6 bits to sumb
				if (--more == 0)
				{
					if (Character.isValidCodePoint(sumb))
						sbuf.appendCodePoint(sumb); // Add char to sbuf
					else
						sbuf.append((char) sumb);
				}
			}
			else if ((b & 0x80) == 0x00)
			{ // 0xxxxxxx (yields 7 bits)
				sbuf.append((char) b); // Store in sbuf
			}
			else if ((b & 0xe0) == 0xc0)
			{ // 110xxxxx (yields 5 bits)
				sumb = b & 0x1f;
				more = 1; // Expect 1 more byte
			}
			else if ((b & 0xf0) == 0xe0)
			{ // 1110xxxx (yields 4 bits)
				sumb = b & 0x0f;
				more = 2; // Expect 2 more bytes
			}
			else if ((b & 0xf8) == 0xf0)
			{ // 11110xxx (yields 3 bits)
				sumb = b & 0x07;
				more = 3; // Expect 3 more bytes
			}
			else if ((b & 0xfc) == 0xf8)
			{ // 111110xx (yields 2 bits)
				sumb = b & 0x03;
				more = 4; // Expect 4 more bytes
			}
			else
			{ // 1111110x (yields 1 bit)
				sumb = b & 0x01;
				more = 5; // Expect 5 more bytes
			}
			/* We don't test if the UTF-8 encoding is well-formed */
		}
	}

	/**
	 * Returns the properties of the manifest in the given JAR file.
	 *
	 * @param jPalioJar
	 * @return manifest properties, or null when the file or the manifest is missing
	 * @throws IOException
	 */
	public static Properties readJARManifest(final File jPalioJar) throws IOException
	{
		if (jPalioJar == null || !jPalioJar.exists())
		{
			return null;
		}
		final JarFile jar = new JarFile(jPalioJar, false, ZipFile.OPEN_READ);
		try
		{
			final ZipEntry entry = jar.getEntry("META-INF/MANIFEST.MF");
			if (entry == null)
			{
				return null;
			}
			final Properties p = new Properties();
			final InputStream inputStream = jar.getInputStream(entry);
			try
			{
				p.load(inputStream);
			}
			finally
			{
				inputStream.close();
			}
			return p;
		}
		finally
		{
			jar.close();
		}

	}

	public static Properties readFileManifest(final File manifestFile) throws IOException
	{
		if (manifestFile == null || !manifestFile.exists())
		{
			return null;
		}
		final Properties p = new Properties();
		final InputStream inputStream = new FileInputStream(manifestFile);
		try
		{
			p.load(inputStream);
		}
		finally
		{
			inputStream.close();
		}
		return p;

	}

	/**
	 * In string replaces all occurrences of a substring with a character.
	 * 
	 * @param string that item in which to search and replace occurrences
	 * @param oldString substring which to search
	 * @param newChar character that replaces occurrences
	 * @return given string after replaces occurrences
	 */
	private static String replaceAll(final String string, final String oldString, final char newChar)
	{
		int posEnd, posStart = 0;
		final int oldLen = oldString.length();
		final StringBuilder buf = new StringBuilder(string.length());
		while ((posEnd = string.indexOf(oldString, posStart)) != -1)
		{
			buf.append(string.substring(posStart, posEnd));
			buf.append(newChar);
			posStart = posEnd + oldLen;
		}
		buf.append(string.substring(posStart));
		return buf.toString();
	}

	/**
	 * Returns a file from the directory. First searches the file by full name, and
	 * if it is not found, returns the first file whose name matches the given
	 * regular expression ({@link java.util.regex.Pattern}).
	 * 
	 * @param directory that directory must exist
	 * @param fileName name of file ({@link File#getName()}) that should be in given directory
	 * @param fileRegex regular expression for searching a file if <code>fileName</code> not exists
	 * @return found file in given directory, or null
	 */
	public static File getOneOfFiles(final File directory, final String fileName, final String fileRegex)
	{
		final File findingFile = new File(directory, fileName);
		if (findingFile.exists())
		{
			return findingFile;
		}
		File[] files;
		if ((files = directory.listFiles(new FilenameFilter()
		{
			public boolean accept(final File dir, final String name)
			{
				return name.matches(fileRegex);
			}
		})) != null && files.length > 0)
		{
			return files[0];
		}
		return null;
	}
	
	public static StringBuilder printStackTrace(final StringBuilder buf, final StackTraceElement[] stack)
	{
		for (StackTraceElement element : stack)
		{
			buf.append(element.toString()).append('\n');
		}

		return buf;
	}
}
