/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    UserKey getUserKey();
    String getUsername();
    String getFullName();
    String getEmail();
    URI getProfilePictureUri();

    /** The picture at the size asked for; this stand-in has one picture a user. */
    default URI getProfilePictureUri(int width, int height) { return getProfilePictureUri(); }
    URI getProfilePageUri();
}
