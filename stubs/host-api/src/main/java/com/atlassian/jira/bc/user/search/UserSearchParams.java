/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.user.search;

/** How to search users. */
public class UserSearchParams {
    private final boolean myAllowEmptyQuery;
    private final boolean myIncludeActive;
    private final boolean myIncludeInactive;
    private final int myMaxResults;

    public UserSearchParams(boolean allowEmptyQuery, boolean includeActive, boolean includeInactive, int maxResults) {
        myAllowEmptyQuery = allowEmptyQuery;
        myIncludeActive = includeActive;
        myIncludeInactive = includeInactive;
        myMaxResults = maxResults;
    }

    public boolean allowEmptyQuery() { return myAllowEmptyQuery; }
    public boolean includeActive() { return myIncludeActive; }
    public boolean includeInactive() { return myIncludeInactive; }
    public Integer getMaxResults() { return myMaxResults; }
    private java.util.Set<Long> myProjectIds;
    private boolean myCanMatchEmail;
    private boolean mySorted = true;
    private boolean myIgnorePermissionCheck;
    public java.util.Set<Long> getProjectIds() { return myProjectIds; }
    public boolean canMatchEmail() { return myCanMatchEmail; }
    public boolean isSorted() { return mySorted; }
    public boolean ignorePermissionCheck() { return myIgnorePermissionCheck; }

    public static Builder builder(int maxResults) {
        return new Builder(maxResults);
    }

    /** Builds search parameters: active users, empty queries refused, unless set otherwise. */
    public static class Builder {
        private final int myMaxResults;
        private boolean myAllowEmptyQuery;
        private boolean myIncludeInactive;
        private boolean myCanMatchEmail;
        private java.util.Set<Long> myProjectIds;
        private boolean mySorted = true;
        private boolean myIgnorePermissionCheck;
        Builder(int maxResults) { myMaxResults = maxResults; }
        public Builder allowEmptyQuery(boolean value) { myAllowEmptyQuery = value; return this; }
        public Builder includeInactive(boolean value) { myIncludeInactive = value; return this; }
        public Builder canMatchEmail(boolean value) { myCanMatchEmail = value; return this; }
        public Builder filterByProjectIds(java.util.Set<Long> projectIds) { myProjectIds = projectIds; return this; }
        public Builder sorted(boolean value) { mySorted = value; return this; }
        public Builder ignorePermissionCheck(boolean value) { myIgnorePermissionCheck = value; return this; }
        public UserSearchParams build() {
            UserSearchParams params = new UserSearchParams(myAllowEmptyQuery, true, myIncludeInactive, myMaxResults);
            params.myCanMatchEmail = myCanMatchEmail;
            params.myProjectIds = myProjectIds;
            params.mySorted = mySorted;
            params.myIgnorePermissionCheck = myIgnorePermissionCheck;
            return params;
        }
    }
}
