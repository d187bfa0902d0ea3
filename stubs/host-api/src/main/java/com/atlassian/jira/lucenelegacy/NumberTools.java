/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.lucenelegacy;

public interface NumberTools {
    /** Reads a long written in the radix-36 sortable form of the host's legacy index fields. */
    public static long stringToLong(String str) {
        if (str == null) throw new NullPointerException("string cannot be null");
        if (str.length() != 14) throw new NumberFormatException("string is the wrong size");
        if (str.equals("-0000000000000")) return Long.MIN_VALUE;
        char prefix = str.charAt(0);
        long l = Long.parseLong(str.substring(1), 36);
        if (prefix == '0') return l;
        if (prefix == '-') return l - Long.MAX_VALUE - 1;
        throw new NumberFormatException("string does not begin with the correct prefix");
    }
}
