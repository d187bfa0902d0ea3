/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package net.java.ao.util;

public final class StringUtils {
    private StringUtils() {}

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) return true;
        for (int i = 0; i < s.length(); i++) if (!Character.isWhitespace(s.charAt(i))) return false;
        return true;
    }
}
