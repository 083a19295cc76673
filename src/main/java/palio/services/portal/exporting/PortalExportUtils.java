package palio.services.portal.exporting;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;

import torn.omea.framework.core.std.SimplePool;

/**
 * Text form of element values, as stored in portal archives and in the object properties of
 * DS_HISTORY. format and parse are each other's counterpart: the text of a value parsed with the
 * value's class gives the value back.
 * <ul>
 * <li>String: the text itself;</li>
 * <li>Long, Integer, Short, Byte, BigInteger, Double, Float: decimal text (toString);</li>
 * <li>BigDecimal: plain decimal text without exponent (toPlainString);</li>
 * <li>Boolean: "true" or "false";</li>
 * <li>Date (also java.sql.Timestamp and java.sql.Date): "yyyy-MM-dd'T'HH:mm:ss.SSSZ", e.g.
 * "2024-03-01T12:30:00.000+0100";</li>
 * <li>byte[]: Base64;</li>
 * <li>SimplePool.Id: the text of its key.</li>
 * </ul>
 * A null value has the empty text, and the empty text parses to null, so an empty String cannot
 * be told from null.
 */
public final class PortalExportUtils {

	/** Pattern of dates; a new SimpleDateFormat is made for every call, as it is not thread-safe. */
	public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	private PortalExportUtils() {
	}

	/**
	 * The text of value. The value's own type picks the form; attributeClass is the type declared
	 * for the slot or column (SimplePool.Id.class for references). A value of a type not listed
	 * above is written with toString.
	 */
	public static String format(Class attributeClass, Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof SimplePool.Id) {
			Object key = ((SimplePool.Id) value).getKey();
			return format(key == null ? null : key.getClass(), key);
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
		}
		if (value instanceof byte[]) {
			return Base64.encodeBase64String((byte[]) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	/**
	 * The value of the given class that text stands for; the empty text and null give null. A key
	 * of a reference (SimplePool.Id) is read with the key's class, e.g. Long.class.
	 *
	 * @throws IllegalArgumentException if the text is no value of that class, or the class is not
	 *             one of those listed above
	 */
	public static Object parse(Class attributeClass, String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		if (attributeClass == String.class) {
			return text;
		}
		if (attributeClass == Long.class) {
			return Long.valueOf(text);
		}
		if (attributeClass == Integer.class) {
			return Integer.valueOf(text);
		}
		if (attributeClass == Short.class) {
			return Short.valueOf(text);
		}
		if (attributeClass == Byte.class) {
			return Byte.valueOf(text);
		}
		if (attributeClass == BigInteger.class) {
			return new BigInteger(text);
		}
		if (attributeClass == BigDecimal.class) {
			return new BigDecimal(text);
		}
		if (attributeClass == Double.class) {
			return Double.valueOf(text);
		}
		if (attributeClass == Float.class) {
			return Float.valueOf(text);
		}
		if (attributeClass == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (attributeClass == byte[].class) {
			return Base64.decodeBase64(text);
		}
		if (attributeClass != null && Date.class.isAssignableFrom(attributeClass)) {
			Date date;
			try {
				date = new SimpleDateFormat(DATE_PATTERN).parse(text);
			} catch (ParseException e) {
				throw new IllegalArgumentException("Not a date: " + text, e);
			}
			if (attributeClass == java.sql.Timestamp.class) {
				return new java.sql.Timestamp(date.getTime());
			}
			if (attributeClass == java.sql.Date.class) {
				return new java.sql.Date(date.getTime());
			}
			return date;
		}
		throw new IllegalArgumentException("No text form for values of " + attributeClass);
	}
}
