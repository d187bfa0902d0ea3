package com.almworks.jira.structure.services.item;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.issuetype.IssueType;

/**
 * An ItemType used to access IssueType objects as items of Structure
 */
public class IssueTypeItemType extends AbstractIssueConstantItemType<IssueType> {
  /**
   * Issue types are exposed under a fixed item type key and looked up by their string ID.
   */
  public IssueTypeItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-issuetype");
  }

  @Override
  protected IssueType getById(String id) {
    // Unknown IDs make accessItem return null, while filterDead uses the constant-existence check.
    return myConstantsManager.getIssueTypeObject(id);
  }
}
