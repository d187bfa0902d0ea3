/*
 * Before each request, requires exactly one of two page resources: one when Structure is available
 * to the current user, and the other when it is not.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructurePluginHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IssueNavigatorFilter extends AbstractStructureServletFilter {
  private static final String STRUCTURE_AVAILABLE_RESOURCE = "com.almworks.jira.structure:adjustNavigatorView";
  private static final String STRUCTURE_UNAVAILABLE_RESOURCE = "com.almworks.jira.structure:removeNavigatorView";

  private final StructurePluginHelper myStructureHelper;

  public IssueNavigatorFilter(StructurePluginHelper structureHelper) {
    myStructureHelper = structureHelper;
  }

  @Override
  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
    if (myStructureHelper.isStructureAvailableToCurrentUser()) {
      myStructureHelper.requireResource(STRUCTURE_AVAILABLE_RESOURCE);
    } else {
      myStructureHelper.requireResource(STRUCTURE_UNAVAILABLE_RESOURCE);
    }
  }
}
