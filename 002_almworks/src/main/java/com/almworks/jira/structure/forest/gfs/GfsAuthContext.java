/*
 * Auth context with a fixed user and a security-override flag. It wraps generator callbacks so
 * that each call of an ItemChangeFilter or UpdateChecker runs through sudo on this context.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.jira.structure.api.auth.AuthContext;
import com.almworks.jira.structure.api.generator.ItemChangeFilter;
import com.almworks.jira.structure.api.generator.UpdateChecker;
import com.almworks.jira.structure.api.util.JiraUsers;
import com.atlassian.jira.user.ApplicationUser;

class GfsAuthContext extends AuthContext.Custom {
  public GfsAuthContext(ApplicationUser user, boolean overrideSecurity) {
    super(user, overrideSecurity);
  }

  public ItemChangeFilter wrap(ItemChangeFilter filter) {
    return (itemIds, context) -> sudo(() -> filter.accept(itemIds, context));
  }

  public UpdateChecker wrap(UpdateChecker checker) {
    return () -> sudo(checker::hasUpdate);
  }

  @Override
  public String toString() {
    // Prefixes "!" when security is overridden, so an overriding context prints as "!" followed by
    // the user key.
    return (isSecurityOverridden() ? "!" : "") + JiraUsers.getKeyFor(getUser());
  }
}
