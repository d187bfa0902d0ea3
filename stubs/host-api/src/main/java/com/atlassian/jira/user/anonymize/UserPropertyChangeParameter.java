/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.anonymize;

/** A user's property (here its key) changing from the original value to the target one. */
public class UserPropertyChangeParameter {
    private final String myOriginal;
    private final String myTarget;

    public UserPropertyChangeParameter(String original, String target) {
        myOriginal = original;
        myTarget = target;
    }

    public String getOriginal() {
        return myOriginal;
    }

    public String getTarget() {
        return myTarget;
    }
}
