/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** A URL with parameters added one by one, encoded. */
public class UrlBuilder {
    private final StringBuilder myUrl;
    private boolean myHasQuery;

    public UrlBuilder(String base) {
        myUrl = new StringBuilder(base);
        myHasQuery = base.indexOf('?') >= 0;
    }

    public UrlBuilder addParameter(String name, Object value) {
        myUrl.append(myHasQuery ? '&' : '?').append(encode(name)).append('=').append(encode(String.valueOf(value)));
        myHasQuery = true;
        return this;
    }



    public String asUrlString() {
        return myUrl.toString();
    }

    @Override
    public String toString() {
        return asUrlString();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Appends the path as given (not encoded), with one slash between it and what is there. */
    public UrlBuilder addPathUnsafe(String path) {
        boolean slashBefore = myUrl.length() > 0 && myUrl.charAt(myUrl.length() - 1) == '/';
        boolean slashAfter = path.startsWith("/");
        if (slashBefore && slashAfter) myUrl.append(path.substring(1));
        else if (slashBefore || slashAfter || myUrl.length() == 0) myUrl.append(path);
        else myUrl.append('/').append(path);
        return this;
    }
}
