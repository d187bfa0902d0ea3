/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.sal.api.net.Request;

import java.net.URI;

public interface ApplicationLinkRequestFactory extends AuthorisationURIGenerator {
    /** A URL that does not start with a scheme is taken relative to the linked application's RPC URL. */
    ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) throws CredentialsRequiredException;

    /** Where the user goes to grant access; null when the link needs none. */
    URI getAuthorisationURI();
}
