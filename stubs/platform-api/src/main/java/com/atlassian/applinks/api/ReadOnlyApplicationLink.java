/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api;

import com.atlassian.applinks.api.auth.AuthenticationProvider;

import java.net.URI;

public interface ReadOnlyApplicationLink {
    URI getDisplayUrl();

    URI getRpcUrl();

    ApplicationId getId();

    String getName();

    ApplicationType getType();

    /** Requests made as the current user. */
    ApplicationLinkRequestFactory createAuthenticatedRequestFactory();

    ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> providerClass);
}
