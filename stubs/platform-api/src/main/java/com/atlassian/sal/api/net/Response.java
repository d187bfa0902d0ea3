/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.net;

import java.io.InputStream;

public interface Response {
    int getStatusCode();

    String getStatusText();

    boolean isSuccessful();

    String getResponseBodyAsString() throws ResponseException;

    InputStream getResponseBodyAsStream() throws ResponseException;

    /** The body read as JSON into the given class. */
    <T> T getEntity(Class<T> entityClass) throws ResponseException;
}
