/*
 * Base for Jira web-fragment conditions. It converts the ApplicationUser to a User and delegates
 * to shouldDisplaySafe, hiding the fragment when a StructureStoppedException is thrown.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractJiraCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractStructureCondition extends AbstractJiraCondition {
  @Override
  public final boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
    try {
      return shouldDisplaySafe(UserCompat.from(user), jiraHelper);
    } catch (StructureStoppedException e) {
      return false;
    }
  }

  protected abstract boolean shouldDisplaySafe(User user, JiraHelper jiraHelper);
}
