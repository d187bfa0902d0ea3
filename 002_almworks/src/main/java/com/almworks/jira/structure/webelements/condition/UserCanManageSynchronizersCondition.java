/*
 * Shows synchronizer management entries when the plugin helper allows synchronization for the user
 * returned by StructureAuth.getUser. No license check is made here, and the JiraHelper argument is
 * unused.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class UserCanManageSynchronizersCondition extends AbstractStructureCondition {
  private final StructurePluginHelper myStructureHelper;

  public UserCanManageSynchronizersCondition(StructurePluginHelper structureHelper) {
    myStructureHelper = structureHelper;
  }

  @Override
  public boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    return myStructureHelper.isSynchronizationAllowed(StructureAuth.getUser());
  }
}
