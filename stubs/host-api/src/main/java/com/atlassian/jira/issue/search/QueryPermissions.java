/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;

/** Whose permissions limit a search: a user's, or none (security overridden). */
public final class QueryPermissions {
  private final ApplicationUser mySearcher;
  private final boolean myOverrideSecurity;

  private QueryPermissions(ApplicationUser searcher, boolean overrideSecurity) {
    mySearcher = searcher;
    myOverrideSecurity = overrideSecurity;
  }

  public static QueryPermissions searcher(ApplicationUser searcher) {
    return new QueryPermissions(searcher, false);
  }

  public static QueryPermissions overrideSecurity() {
    return new QueryPermissions(null, true);
  }

  public ApplicationUser getSearcher() {
    return mySearcher;
  }

  public boolean isOverrideSecurity() {
    return myOverrideSecurity;
  }
}
