/*
 * Moves an issue's rank without any service lookup, by passing the base issue's key to the rank
 * field's type as the moved issue's new value. No classes need checking, so verifyClasses does
 * nothing.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RankAccessorGH57 extends AbstractRankAccessor {
  private static final Logger logger = LoggerFactory.getLogger(RankAccessorGH58.class);

  @Override
  public String toString() {
    return "RankAccessorGH57";
  }

  @Override
  public void verifyClasses() {
  }

  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue,
    boolean moveDown)
  {
    if (rankField == null) return false;
    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move (GH5.7-) " + movedIssue.getKey() + " onto " + baseIssue.getKey());
    CustomFieldType cft = rankField.getCustomFieldType();
    if (cft == null) {
      logger.warn(debugThis(rankField) + ": custom field " + rankField + " does not have type?");
      return false;
    }
    // moveDown is not read on this path, and true is returned once the update call completes
    // without throwing.
    cft.updateValue(rankField, movedIssue, baseIssue.getKey());
    return true;
  }
}
