/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api;

import java.net.URI;

public interface AuthorisationURIGenerator {
    /** Where the user goes to grant this application access to the linked one. */
    URI getAuthorisationURI();
}
