/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.user;

import java.net.URI;

public interface UserProfile {
    UserKey getUserKey();
    String getUsername();
    String getFullName();
    String getEmail();
    URI getProfilePictureUri();
    URI getProfilePageUri();
}
