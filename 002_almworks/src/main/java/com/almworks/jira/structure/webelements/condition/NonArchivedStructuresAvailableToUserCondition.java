/*
 * Shows a web fragment only when StructureManager.hasNonArchivedStructuresForUser returns true.
 * The JiraHelper argument is never consulted, so page context has no effect on the result.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.structure.commons.webelements.condition.AbstractStructureCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;

public class NonArchivedStructuresAvailableToUserCondition extends AbstractStructureCondition {
  private final StructureManager myStructureManager;

  public NonArchivedStructuresAvailableToUserCondition(StructureManager structureManager) {
    myStructureManager = structureManager;
  }

  @Override
  protected boolean shouldDisplaySafe(JiraHelper jiraHelper) {
    return myStructureManager.hasNonArchivedStructuresForUser();
  }
}
