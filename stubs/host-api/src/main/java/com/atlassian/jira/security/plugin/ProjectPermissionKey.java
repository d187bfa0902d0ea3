/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.plugin;

public final class ProjectPermissionKey {
  private final String myKey;

  public ProjectPermissionKey(String key) {
    myKey = key;
  }

  public String permissionKey() {
    return myKey;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProjectPermissionKey && myKey.equals(((ProjectPermissionKey) o).myKey);
  }

  @Override
  public int hashCode() {
    return myKey.hashCode();
  }

  @Override
  public String toString() {
    return myKey;
  }
}
