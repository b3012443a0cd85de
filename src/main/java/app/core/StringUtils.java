/*
 * String helpers of the provider.
 */
package app.core;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }

    /** The first length characters of text, or text itself when it is shorter. */
    public static String truncate(int length, String text) {
        return text.length() > length ? text.substring(0, length) : text;
    }
}
