/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.ResponseException;

public interface ApplicationLinkRequest {
    ApplicationLinkRequest setHeader(String name, String value);

    /** The entity is sent as JSON. */
    ApplicationLinkRequest setEntity(Object entity);

    /** The body sent as it is (set its Content-Type header too). */
    ApplicationLinkRequest setRequestBody(String body);

    <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException;
}
