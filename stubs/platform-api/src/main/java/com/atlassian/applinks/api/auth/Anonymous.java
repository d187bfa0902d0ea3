/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.applinks.api.auth;

/** Requests made through this provider carry no user credentials. */
public interface Anonymous extends AuthenticationProvider {
}
