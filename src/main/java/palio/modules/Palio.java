package palio.modules;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import jpalio.modules.PalioMethod;
import jpalio.modules.PalioParam;

import palio.Current;
import palio.Instance;
import palio.Messages;
import palio.ModuleManager;
import palio.PalioException;
import palio.compiler.PalioCode;
import palio.compiler.PalioCompiler;
import palio.compiler.ReturnException;
import palio.modules.core.Module;
import palio.pelements.PObject;

import pl.com.torn.jpalio.lang.modules.annotations.PalioParamMeaning;

/**
 * Core module "palio": request and local parameters, conversion and display of values, calls of
 * other objects, and the functions of the page language that take blocks (if, for, try, capture)
 * or end an object (return, exit). Functions called in page code without a module name are
 * looked up here.
 */
public final class Palio extends Module {

	static {
		ModuleManager.registerModule("palio", Palio.class, ModuleManager.MODULE_CORE);
	}

	private static final String VERSION = "1.0.0";

	/** Display of a date without a time of day. */
	private static final String DATE_FORMAT = "dd-MM-yyyy";
	/** Display of a date with a time of day. */
	private static final String DATE_TIME_FORMAT = "dd-MM-yyyy HH:mm:ss";
	/** Forms toDate(String) reads. */
	private static final String[] DATE_FORMATS = {
		"dd-MM-yyyy HH:mm:ss", "dd-MM-yyyy HH:mm", "dd-MM-yyyy",
		"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"
	};

	public Palio(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	// ---------------------------------------------------------------- parameters

	/**
	 * Value of a parameter: a local one ("@name") of the running object, otherwise the first
	 * value of the request parameter. Null without a request.
	 */
	public static Object getParam(String name) {
		Current current = Instance.getCurrent();
		return current != null ? current.getUniversalParam(name) : null;
	}

	/** Element of a parameter's table of values, counted from 0; null when there is none. */
	public static Object getParam(String name, Long index) {
		Object[] table = getParamTable(name);
		int i = index.intValue();
		return table != null && i >= 0 && i < table.length ? table[i] : null;
	}

	/** All values of a parameter (a local one must hold a table). */
	public static Object[] getParamTable(String name) {
		Current current = Instance.getCurrent();
		return current != null ? current.getUniversalParamTable(name) : null;
	}

	/** A parameter read as a flag: TRUE or a text such as "true", "y" or "1"; false otherwise. */
	public static boolean getBooleanParam(String name) {
		Object value = getParam(name);
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return value != null && Boolean.TRUE.equals(parseBoolean(value.toString()));
	}

	/**
	 * Sets a parameter: a local one for "@name", otherwise a request parameter, whose table of
	 * values is the value itself when it is an Object[]. Does nothing without a request.
	 */
	public static void setParam(String name, Object value) {
		Current current = Instance.getCurrent();
		if (current != null)
			current.setDynamicParam(name, value);
	}

	/** Sets one element (counted from 0) of a parameter's table, growing the table as needed. */
	public static void setParam(String name, Object value, Long index) {
		Current current = Instance.getCurrent();
		if (current == null)
			return;
		int i = index.intValue();
		Object old = current.getDynamicParam(name);
		Object[] table = old instanceof Object[] ? (Object[]) old : null;
		if (table == null || table.length <= i) {
			Object[] grown = new Object[i + 1];
			if (table != null)
				System.arraycopy(table, 0, grown, 0, table.length);
			table = grown;
		}
		table[i] = value;
		current.setDynamicParam(name, table);
	}

	/** False for null and for the empty text. */
	@PalioMethod(predictable = true)
	public static boolean isNotNull(Object value) {
		return value != null && !(value instanceof String && ((String) value).length() == 0);
	}

	/** Positional argument (counted from 0) the running object was called with, or null. */
	public static Object arg(Long nr) {
		return Instance.getCurrent().getObjectParam(nr);
	}

	/** Number of arguments the running object was called with. */
	public static Long argsCount() {
		return Long.valueOf(Instance.getCurrent().getObjectParamsCount());
	}

	// ---------------------------------------------------------------- objects

	/** Runs the object with the arguments and returns the value it returns. */
	public static Object object(@PalioParam(meaning = PalioParamMeaning.OBJECT_ID) Long id, Object... params) throws PalioException {
		Current current = Instance.getCurrent();
		current.counterCheck();
		PObject object = current.getInstance().getObject(id);
		if (object == null)
			throw new PalioException(Messages.getLabel("Error.NoObject"), id);
		return object.execute(params);
	}

	/** Runs the object given by code with the arguments and returns the value it returns. */
	public Object object(@PalioParam(meaning = PalioParamMeaning.OBJECT_CODE) String code, Object[] params) throws PalioException {
		Instance.getCurrent().counterCheck();
		PObject object = instance.getObject(code);
		if (object == null)
			throw new PalioException(Messages.getLabel("Error.NoObject"), code);
		return object.execute(params);
	}

	/** Runs a block of code. */
	public static void execute(PalioCode code) throws PalioException {
		PalioCompiler.execute(code.code);
	}

	// ---------------------------------------------------------------- page language

	/** if: runs the block when the condition is true (null counts as false). */
	public static void condition(Boolean condition, PalioCode code) throws PalioException {
		if (condition != null && condition.booleanValue())
			PalioCompiler.execute(code.code);
	}

	/** if with else: runs the first block when the condition is true, the second otherwise. */
	public static void condition(Boolean condition, PalioCode code, PalioCode elseCode) throws PalioException {
		if (condition != null && condition.booleanValue())
			PalioCompiler.execute(code.code);
		else
			PalioCompiler.execute(elseCode.code);
	}

	/** for: runs the block for each number from..to (both included), set as parameter name. */
	public static void loop(String name, Long from, Long to, PalioCode code) throws PalioException {
		Current current = Instance.getCurrent();
		for (long i = from.longValue(); i <= to.longValue(); i++) {
			current.counterCheck();
			current.setDynamicParam(name, Long.valueOf(i));
			PalioCompiler.execute(code.code);
		}
	}

	/**
	 * for: runs the block for each element, set as parameter name (an element that is an
	 * Object[], such as a row, becomes the table of a request parameter).
	 */
	public static void loop(String name, Object[] items, PalioCode code) throws PalioException {
		if (items == null)
			return;
		Current current = Instance.getCurrent();
		for (Object item : items) {
			current.counterCheck();
			current.setDynamicParam(name, item);
			PalioCompiler.execute(code.code);
		}
	}

	/** for over a collection, as over an array. */
	public static void loop(String name, Collection items, PalioCode code) throws PalioException {
		if (items != null)
			loop(name, items.toArray(), code);
	}

	/** return: ends the running object, which returns the value. */
	public static void _return(Object value) throws ReturnException {
		throw new ReturnException(value);
	}

	/** return: ends the running object, which returns null. */
	public static void _return() throws ReturnException {
		throw new ReturnException(null);
	}

	/** exit: ends the running object and every object and page that called it. */
	public static void exit() throws ReturnException {
		throw new ReturnException(ReturnException.EXIT);
	}

	/**
	 * try: runs the block; an error stops the block but not the caller. The error is neither
	 * written to the page nor passed on; it is kept as the last error (module error).
	 */
	public static void _try(PalioCode code) throws PalioException {
		_try(code, null);
	}

	/** try with a block that runs after an error in the first one. */
	public static void _try(PalioCode code, PalioCode onError) throws PalioException {
		Current current = Instance.getCurrent();
		current.clearLastException();
		try {
			PalioCompiler.tryExecute(code.code);
		} catch (ReturnException e) {
			throw e;
		} catch (PalioException | RuntimeException e) {
			// errors of calls are recorded by MethodCaller already; others are recorded here
			if (current.getLastException() == null)
				current.setLastException(e);
			if (onError != null)
				PalioCompiler.execute(onError.code);
		}
	}

	/** Runs the block and returns what it printed instead of printing it. */
	public static String capture(PalioCode code) throws PalioException {
		return PalioCompiler.executeToBuffer(code.code);
	}

	// ---------------------------------------------------------------- display

	/** Text of a value as a page shows it; null shows nothing. */
	public static String show(Object value) {
		return value == null ? "" : toString(value);
	}

	/**
	 * Text of a value: dates as toString(Date), decimals without exponent, tables as
	 * "[a, b]"; null gives null.
	 */
	public static String toString(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date)
			return toString((Date) value);
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof Object[]) {
			Object[] table = (Object[]) value;
			StringBuilder buf = new StringBuilder();
			buf.append('[');
			for (int i = 0; i < table.length; i++) {
				if (i > 0)
					buf.append(", ");
				buf.append(show(table[i]));
			}
			return buf.append(']').toString();
		}
		return value.toString();
	}

	/** Date as dd-MM-yyyy, with " HH:mm:ss" when it has a time of day; null gives null. */
	public static String toString(Date date) {
		if (date == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
				&& calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
		return new SimpleDateFormat(midnight ? DATE_FORMAT : DATE_TIME_FORMAT).format(date);
	}

	/** Date in a SimpleDateFormat pattern; null gives null. */
	public static String toString(Date date, String format) {
		return date == null ? null : new SimpleDateFormat(format).format(date);
	}

	/** Amount with two decimals and grouped thousands, in the locale of the request. */
	public static String toCurrency(BigDecimal amount) {
		if (amount == null)
			return null;
		Current current = Instance.getCurrent();
		Locale locale = current != null && current.getLocale() != null ? current.getLocale() : Locale.getDefault();
		DecimalFormat format = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(locale));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(amount);
	}

	// ---------------------------------------------------------------- conversions

	/**
	 * Reads a date written dd-MM-yyyy or yyyy-MM-dd, either with HH:mm or HH:mm:ss; null or
	 * empty gives null.
	 *
	 * @throws IllegalArgumentException for any other text
	 */
	public static Date toDate(String text) {
		if (text == null || text.trim().length() == 0)
			return null;
		text = text.trim();
		for (String format : DATE_FORMATS) {
			Date date = parseDate(text, format);
			if (date != null)
				return date;
		}
		throw new IllegalArgumentException("Unparseable date: " + text);
	}

	/**
	 * Reads a date in a SimpleDateFormat pattern; null or empty gives null.
	 *
	 * @throws IllegalArgumentException when the text does not fit the pattern
	 */
	public static Date toDate(String text, String format) {
		if (text == null || text.trim().length() == 0)
			return null;
		Date date = parseDate(text.trim(), format);
		if (date == null)
			throw new IllegalArgumentException("Unparseable date: " + text + " (" + format + ")");
		return date;
	}

	/**
	 * Truncates a date: mode 1 to the year, 2 the month, 3 the day, 4 the hour, 5 the minute,
	 * 6 the second.
	 *
	 * @throws PalioException for another mode
	 */
	public static Date toDate(Date date, Long mode) throws PalioException {
		if (mode == null || mode.longValue() < 1 || mode.longValue() > 6)
			throw new PalioException(Messages.getLabel("Error.InvalidScaleMode"));
		if (date == null)
			return null;
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int m = mode.intValue();
		calendar.set(Calendar.MILLISECOND, 0);
		if (m < 6)
			calendar.set(Calendar.SECOND, 0);
		if (m < 5)
			calendar.set(Calendar.MINUTE, 0);
		if (m < 4)
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		if (m < 3)
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		if (m < 2)
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return calendar.getTime();
	}

	/** Whole number from text; null or empty gives null. */
	@PalioMethod(predictable = true)
	public static Long toLong(String text) {
		return text == null || text.trim().length() == 0 ? null : Long.valueOf(text.trim());
	}

	/** Decimal number from text; null or empty gives null. */
	@PalioMethod(predictable = true)
	public static BigDecimal toBigDecimal(String text) {
		return text == null || text.trim().length() == 0 ? null : new BigDecimal(text.trim());
	}

	/**
	 * Flag from text: true/yes/y/t/1 or false/no/n/f/0, in any case; null or empty gives null.
	 *
	 * @throws IllegalArgumentException for any other text
	 */
	@PalioMethod(predictable = true)
	public static Boolean toBoolean(String text) {
		if (text == null || text.trim().length() == 0)
			return null;
		Boolean value = parseBoolean(text);
		if (value == null)
			throw new IllegalArgumentException("Not a boolean value: " + text);
		return value;
	}

	private static Boolean parseBoolean(String text) {
		String t = text.trim().toLowerCase(Locale.ENGLISH);
		if (t.equals("true") || t.equals("yes") || t.equals("y") || t.equals("t") || t.equals("1"))
			return Boolean.TRUE;
		if (t.equals("false") || t.equals("no") || t.equals("n") || t.equals("f") || t.equals("0"))
			return Boolean.FALSE;
		return null;
	}

	/** The date when the whole text fits the pattern, null otherwise. */
	private static Date parseDate(String text, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		dateFormat.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = dateFormat.parse(text, position);
		return date != null && position.getIndex() == text.length() ? date : null;
	}
}
