/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api;

import java.net.URI;

public class CredentialsRequiredException extends Exception {
    private final URI myAuthorisationUri;

    public CredentialsRequiredException(URI authorisationUri, String message) {
        super(message);
        myAuthorisationUri = authorisationUri;
    }

    public URI getAuthorisationURI() {
        return myAuthorisationUri;
    }
}
