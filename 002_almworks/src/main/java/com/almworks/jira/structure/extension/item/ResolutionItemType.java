/*
 * Treats Jira resolutions as issue-constant items, resolving each string id through
 * ConstantsManager.getResolution under the resolution item type.
 */
package com.almworks.jira.structure.extension.item;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.resolution.Resolution;

public class ResolutionItemType extends AbstractIssueConstantItemType<Resolution> {
  public ResolutionItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-resolution");
  }

  @Override
  protected Resolution getById(String id) {
    return myConstantsManager.getResolution(id);
  }
}
