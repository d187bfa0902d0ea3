/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugin.util;

import java.util.Comparator;

/** Orders version texts ("1.10.2" after "1.9") part by part, numbers as numbers. */
public class VersionStringComparator implements Comparator<String> {
    public int compare(String a, String b) {
        String[] pa = a.split("[.\\-]"), pb = b.split("[.\\-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0", y = i < pb.length ? pb[i] : "0";
            int c;
            if (x.matches("\\d+") && y.matches("\\d+")) c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            else c = x.compareToIgnoreCase(y);
            if (c != 0) return c;
        }
        return 0;
    }
}
