/*
 * Extends Jira's AbstractWebCondition rather than the structure base class and shows the welcome
 * item unless the dark feature "structure.welcome.enabled" is set to false, with true as the
 * default.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public class WelcomeEnabledCondition extends AbstractWebCondition {
  public WelcomeEnabledCondition() {
  }

  @Override
  public boolean shouldDisplay(ApplicationUser applicationUser, JiraHelper jiraHelper) {
    // Both the user and the JiraHelper are ignored, so every user gets the same result.
    return DarkFeatures.getBoolean("structure.welcome.enabled", true);
  }
}
