/*
 * Base for Jira web-fragment conditions that runs a subclass's visibility check inside
 * StructureAuth.sudo for a resolved user, hiding the fragment when Structure is stopped.
 */
package com.almworks.structure.commons.webelements.condition;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractStructureCondition extends AbstractWebCondition {

  /**
   * Final, so every subclass goes through the user fallback and stopped-state handling.
   */
  @Override
  public final boolean shouldDisplay(ApplicationUser user, final JiraHelper jiraHelper) {
    // A null user from Jira falls back to StructureAuth.getUser().
    user = getUser(user);
    try {
      return StructureAuth.sudo(user, false, new SimpleCallable<Boolean>() {
        public Boolean call() {
          return shouldDisplaySafe(jiraHelper);
        }
      });
    } catch (StructureStoppedException ignored) {
      // A stopped Structure hides the fragment instead of propagating.
      return false;
    }
  }

  private ApplicationUser getUser(ApplicationUser user) {
    if (user == null) {
      user = StructureAuth.getUser();
    }
    return user;
  }

  /**
   * Called only from within the sudo context set up by shouldDisplay.
   */
  protected abstract boolean shouldDisplaySafe(JiraHelper jiraHelper);
}
