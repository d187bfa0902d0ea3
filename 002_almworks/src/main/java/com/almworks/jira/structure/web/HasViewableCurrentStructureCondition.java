/*
 * Web-fragment condition that shows its item when the request resolves to a current structure the
 * user may view. Without a JIRA helper there is no request to inspect, so the item is hidden.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

import javax.servlet.http.HttpServletRequest;

public class HasViewableCurrentStructureCondition extends AbstractStructureCondition {
  private final StructureManager myStructureManager;

  public HasViewableCurrentStructureCondition(StructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Override
  public boolean shouldDisplaySafe(User user, JiraHelper jiraHelper) {
    if (jiraHelper == null)
      return false;
    HttpServletRequest request = jiraHelper.getRequest();
    Long id = Util.getViewableCurrentStructure(request, user, myStructureManager);
    return id != null;
  }
}
