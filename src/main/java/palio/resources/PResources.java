package palio.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;

/**
 * Texts of the server's log and error messages, looked up by key. They are read once from the
 * classpath file palio/resources/PResources.properties (UTF-8). A text may hold placeholders:
 * <code>{0}</code>, <code>{1}</code>... take the arguments by position, and <code>{name}</code>
 * takes the value that follows the argument "name" when the arguments are given as name/value
 * pairs, e.g. <code>get("ModuleManager/already-started", "module", m, "instance", i)</code>.
 */
public final class PResources {

    /** Classpath location of the texts. */
    public static final String RESOURCE = "palio/resources/PResources.properties";

    private static final Properties texts = load();

    private PResources() {
    }

    private static Properties load() {
        Properties properties = new Properties();
        InputStream in = PResources.class.getClassLoader().getResourceAsStream(RESOURCE);
        if (in == null) {
            System.err.println("PResources: resource " + RESOURCE + " not found");
            return properties;
        }
        try {
            properties.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            System.err.println("PResources: cannot read " + RESOURCE + ": " + e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return properties;
    }

    /**
     * Returns the text of the key with its placeholders filled from args. An unknown key gives the
     * key itself followed by the arguments.
     *
     * @param key key of the text
     * @param args positional arguments, or name/value pairs
     * @return the text
     */
    public static String get(String key, Object... args) {
        String text = texts.getProperty(key);
        if (text == null) {
            return (args == null || args.length == 0) ? key : key + " " + Arrays.toString(args);
        }
        if (args == null || args.length == 0 || text.indexOf('{') < 0) {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length() + 32);
        int pos = 0;
        while (pos < text.length()) {
            int open = text.indexOf('{', pos);
            int close = open < 0 ? -1 : text.indexOf('}', open);
            if (close < 0) {
                buf.append(text, pos, text.length());
                break;
            }
            buf.append(text, pos, open);
            String placeholder = text.substring(open + 1, close);
            int index = argumentIndex(placeholder, args);
            if (index >= 0) {
                buf.append(format(args[index]));
            } else {
                buf.append(text, open, close + 1);
            }
            pos = close + 1;
        }
        return buf.toString();
    }

    /** Returns the index in args of the value for a placeholder, or -1. */
    private static int argumentIndex(String placeholder, Object[] args) {
        if (placeholder.length() == 0) {
            return -1;
        }
        boolean digits = true;
        for (int i = 0; i < placeholder.length() && digits; i++) {
            digits = Character.isDigit(placeholder.charAt(i));
        }
        if (digits) {
            int index = placeholder.length() < 10 ? Integer.parseInt(placeholder) : -1;
            return index < args.length ? index : -1;
        }
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (placeholder.equals(args[i])) {
                return i + 1;
            }
        }
        return -1;
    }

    private static String format(Object value) {
        if (value instanceof Class) {
            return ((Class<?>) value).getName();
        }
        return String.valueOf(value);
    }
}
