/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api.user;

public interface UserManager {
    String getRemoteUsername();

    boolean isAdmin(String username);

    boolean isSystemAdmin(String username);

    /** The user's profile; no value for an unknown user (or none asked for). */
    default UserProfile getUserProfile(String username) {
        // Always null in this stub, whatever the name, unlike SAL, which gives the profile of a
        // known user.
        return null;
    }
}
