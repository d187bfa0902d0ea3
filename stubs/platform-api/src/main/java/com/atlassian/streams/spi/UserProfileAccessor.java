/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.UserProfile;

public interface UserProfileAccessor {
    UserProfile getUserProfile(String username);
}
