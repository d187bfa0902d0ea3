/*
 * Condition-side factory that hands its services to the shared checker factory and adds only a
 * false answer from isForValidator.
 */
package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;

public class StructureWorkflowConditionFactory extends AbstractStructureWorkflowCheckerFactory implements WorkflowPluginConditionFactory {

  public StructureWorkflowConditionFactory(StructureManager structureManager, StructurePluginHelper helper, StructureQueryParser structureQueryParser, ConstantsManager constantsManager) {
    super(structureManager, helper, structureQueryParser, constantsManager);
  }

  /**
   * Returns false, which is the only behaviour this subclass adds.
   */
  public boolean isForValidator() {
    return false;
  }
}
