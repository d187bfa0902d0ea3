/*
 * Shows a fragment for the structure in the render context only when manual adjustments are
 * enabled globally and for that structure, and the service returns a non-null adjustments value
 * for it. No init parameters are read.
 */
package com.almworks.jira.structure.webelements.condition;

import com.almworks.jira.structure.api.structure.Structure;
import com.almworks.jira.structure.forest.gfs.manual.ManualAdjustmentService;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.Condition;

import java.util.Map;

@SuppressWarnings("deprecation")
public class StructureHasManualAdjustmentsCondition implements Condition {
  private final ManualAdjustmentService myAdjustmentService;

  public StructureHasManualAdjustmentsCondition(ManualAdjustmentService adjustmentService) {
    myAdjustmentService = adjustmentService;
  }

  @Override
  public void init(Map<String, String> params) throws PluginParseException {
  }

  @Override
  public boolean shouldDisplay(Map<String, Object> context) {
    // The global switch is tested before the context is touched, so a disabled service hides the
    // item whatever structure is present.
    if(!myAdjustmentService.isEnabled()) {
      return false;
    }

    Object structure = context.get("structure");
    if(structure instanceof Structure) {
      long structureId = ((Structure) structure).getId();
      return myAdjustmentService.isEnabledForStructure(structureId) && myAdjustmentService.getAdjustments(structureId) != null;
    }
    // A missing or non-Structure "structure" entry hides the item.
    return false;
  }
}
