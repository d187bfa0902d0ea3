/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;
import java.net.URI;

/** The author of an activity. */
public interface UserProfile {
    String getUsername();
    String getFullName();
    Option<String> getEmail();
    Option<URI> getProfilePageUri();
    Option<URI> getProfilePictureUri();
}
