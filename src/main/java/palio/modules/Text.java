package palio.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jpalio.modules.PalioMethod;

import palio.Instance;
import palio.ModuleManager;
import palio.modules.core.Module;

/**
 * Core module "text": splitting and replacing in texts, by literal separators (not patterns).
 */
public final class Text extends Module {

	static {
		ModuleManager.registerModule("text", Text.class, ModuleManager.MODULE_CORE);
	}

	private static final String VERSION = "1.0.0";

	public Text(Instance instance, Properties parameters) {
		super(instance, parameters);
	}

	@Override
	public String getVersion() {
		return VERSION;
	}

	/**
	 * Splits the text at each occurrence of the separator, keeping empty parts: "a,,b" by ","
	 * gives {"a", "", "b"}. Null text gives null; an empty separator gives the whole text.
	 */
	@PalioMethod(predictable = true)
	public static Object[] split(String text, String separator) {
		if (text == null)
			return null;
		if (separator == null || separator.length() == 0)
			return new Object[] {text};
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int found;
		while ((found = text.indexOf(separator, start)) != -1) {
			parts.add(text.substring(start, found));
			start = found + separator.length();
		}
		parts.add(text.substring(start));
		return parts.toArray();
	}

	/** Replaces every occurrence of a text by another; null text gives null. */
	@PalioMethod(predictable = true)
	public static String replace(String text, String from, String to) {
		if (text == null || from == null || from.length() == 0)
			return text;
		return text.replace(from, to != null ? to : "");
	}
}
