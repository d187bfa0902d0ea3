/*
 * Base for web-fragment display conditions. It uses the reported user, or falls back to
 * StructureAuth's current user when none is given. It then runs the subclass check as that user
 * through StructureAuth.sudo. The fragment is hidden if Structure is stopped.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.SimpleCallable;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

abstract class AbstractStructureCondition extends AbstractWebCondition {
  @Override
  public final boolean shouldDisplay(ApplicationUser reportedUser, final JiraHelper jiraHelper) {
    final ApplicationUser user = getUser(reportedUser);
    try {
      return StructureAuth.sudo(user, false, new SimpleCallable<Boolean>() {
        @Override
        public Boolean call() {
          return shouldDisplaySafe(jiraHelper);
        }
      });
    } catch (StructureStoppedException e) {
      // A StructureStoppedException from sudo or from the check means the element is not shown.
      return false;
    }
  }

  private ApplicationUser getUser(ApplicationUser reportedUser) {
    return reportedUser == null ? StructureAuth.getUser() : reportedUser;
  }

  protected abstract boolean shouldDisplaySafe(JiraHelper jiraHelper);
}
