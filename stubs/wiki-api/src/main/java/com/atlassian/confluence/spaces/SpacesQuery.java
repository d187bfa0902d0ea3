/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.spaces;

import com.atlassian.user.User;

public class SpacesQuery {
    private final User myUser;
    private final String myPermissionType;

    private SpacesQuery(User user, String permissionType) {
        myUser = user;
        myPermissionType = permissionType;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    public User getUser() {
        return myUser;
    }

    /** A space permission name such as VIEWSPACE; null for any. */
    public String getPermissionType() {
        return myPermissionType;
    }

    public static class Builder {
        private User myUser;
        private String myPermissionType;

        public Builder forUser(User user) {
            myUser = user;
            return this;
        }

        public Builder withPermission(String permissionType) {
            myPermissionType = permissionType;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(myUser, myPermissionType);
        }
    }
}
