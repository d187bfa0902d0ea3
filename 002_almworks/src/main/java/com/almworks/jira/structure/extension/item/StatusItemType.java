package com.almworks.jira.structure.extension.item;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.status.Status;

/**
 * Statuses are looked up by string id through the constants manager, under the status item type (the groups of a
 * grouping by status).
 */
public class StatusItemType extends AbstractIssueConstantItemType<Status> {
  public StatusItemType(ConstantsManager constantsManager) {
    super(constantsManager, "com.almworks.jira.structure:type-status");
  }

  @Override
  protected Status getById(String id) {
    // Status ids are strings, so the item's string id is handed to the constants manager as it is.
    return myConstantsManager.getStatus(id);
  }
}
