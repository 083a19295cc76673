/*
 * Stand-in for the maker's jPALIO language library (pl.com.torn.jpalio), which cannot be
 * had; written from the calls the project makes.
 */
package pl.com.torn.jpalio.util;

/**
 * Turns version strings into numbers that compare in version order, and back.
 * <ul>
 * <li>Server versions: the old two-part ones are major * 1000 + minor ("6.5" is 6005, "7.0"
 * is 7000); three-part ones are major * 10000 + minor * 100 + patch ("7.4.0" is 70400,
 * "7.4.01" and "7.4.1" are 70401, "7.2.36" is 70236). No version (null or "") is 0.</li>
 * <li>Module versions ("1.2.6"): major * 10000 + minor * 100 + patch, missing parts 0.</li>
 * </ul>
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    public static int decodePalioVersion(String version) {
        if (version == null || version.trim().length() == 0) {
            return 0;
        }
        int[] parts = parse(version);
        if (parts.length == 2) {
            return parts[0] * 1000 + parts[1];
        }
        if (parts.length == 3) {
            return parts[0] * 10000 + parts[1] * 100 + parts[2];
        }
        throw new NumberFormatException("Not a version: " + version);
    }

    /** The inverse of decodePalioVersion: 6005 gives "6.5", 70401 gives "7.4.01". */
    public static String encodePalioVersion(int version) {
        if (version < 10000) {
            return (version / 1000) + "." + (version % 1000);
        }
        int patch = version % 100;
        return (version / 10000) + "." + ((version / 100) % 100) + "." + (patch < 10 ? "0" : "") + patch;
    }

    public static int decodeVersion(String version) {
        int[] parts = parse(version);
        if (parts.length > 3) {
            throw new NumberFormatException("Not a version: " + version);
        }
        int result = 0;
        for (int i = 0; i < 3; i++) {
            result = result * 100 + (i < parts.length ? parts[i] : 0);
        }
        return result;
    }

    private static int[] parse(String version) {
        String[] texts = version.trim().split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            parts[i] = Integer.parseInt(texts[i]);
        }
        return parts;
    }
}
