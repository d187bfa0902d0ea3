/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
    private final String myKey;
    public ProjectPermissionKey(String key) { myKey = key; }
    public String permissionKey() { return myKey; }
    public boolean equals(Object o) { return o instanceof ProjectPermissionKey && ((ProjectPermissionKey) o).myKey.equals(myKey); }
    public int hashCode() { return myKey.hashCode(); }
    public String toString() { return myKey; }
}
