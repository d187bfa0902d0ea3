/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

/** The user being anonymised. */
public class UserAnonymizationParameter {
    private final String myUserKey;

    public UserAnonymizationParameter(String userKey) {
        myUserKey = userKey;
    }

    public String getUserKey() {
        return myUserKey;
    }
}
