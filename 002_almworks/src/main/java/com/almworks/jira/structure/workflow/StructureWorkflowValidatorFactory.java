package com.almworks.jira.structure.workflow;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.plugin.workflow.WorkflowPluginValidatorFactory;

/**
 * Configuration factory of the workflow validator; everything except isForValidator comes from
 * AbstractStructureWorkflowCheckerFactory.
 */
public class StructureWorkflowValidatorFactory extends AbstractStructureWorkflowCheckerFactory implements WorkflowPluginValidatorFactory {

  public StructureWorkflowValidatorFactory(StructureManager structureManager, StructurePluginHelper helper, StructureQueryParser structureQueryParser, ConstantsManager constantsManager) {
    super(structureManager, helper, structureQueryParser, constantsManager);
  }

  /**
   * This factory configures the workflow validator, with its block-reason text, so it reports true here.
   */
  public boolean isForValidator() {
    return true;
  }
}
