/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.opensymphony.util;

public class TextUtils {
    public static String htmlEncode(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    public static boolean stringSet(String s) { return s != null && !s.isEmpty(); }
}
