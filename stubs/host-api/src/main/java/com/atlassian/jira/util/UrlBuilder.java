/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a URL from a base, path parts and query parameters (names and values URL-encoded, in the order added).
 */
public class UrlBuilder {
    private final StringBuilder myPath;
    private final StringBuilder myQuery = new StringBuilder();

    public UrlBuilder(String base) {
        int q = base.indexOf('?');
        myPath = new StringBuilder(q < 0 ? base : base.substring(0, q));
        if (q >= 0) myQuery.append(base.substring(q + 1));
    }

    /** Appends the path as given (not encoded), with one slash between it and what is there. */
    public UrlBuilder addPathUnsafe(String path) {
        boolean slashBefore = myPath.length() > 0 && myPath.charAt(myPath.length() - 1) == '/';
        boolean slashAfter = path.startsWith("/");
        if (slashBefore && slashAfter) myPath.append(path.substring(1));
        else if (slashBefore || slashAfter || myPath.length() == 0) myPath.append(path);
        else myPath.append('/').append(path);
        return this;
    }

    public UrlBuilder addParameter(String name, Object value) {
        if (myQuery.length() > 0) myQuery.append('&');
        myQuery.append(encode(name)).append('=').append(encode(value == null ? "" : String.valueOf(value)));
        return this;
    }

    public String asUrlString() {
        return myQuery.length() == 0 ? myPath.toString() : myPath + "?" + myQuery;
    }

    @Override
    public String toString() {
        return asUrlString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
