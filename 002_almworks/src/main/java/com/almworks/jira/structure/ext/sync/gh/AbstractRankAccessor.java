package com.almworks.jira.structure.ext.sync.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;

/**
 * Base for moving issues in the rank field.
 */
abstract class AbstractRankAccessor {
  // returns true if sent request for moving, this does not mean that started process is OK
  public abstract boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue, boolean moveDown);

  /**
   * Declared to throw Throwable so an implementation can let a NoClassDefFoundError escape.
   */
  public abstract void verifyClasses() throws Throwable;

  /**
   * Appends the field name and id, e.g. "GHAPIRankAccessor[Rank#10010]"; with a null field it is
   * just toString().
   */
  protected String debugThis(CustomField field) {
    String s = toString();
    if (field != null) s += "[" + field.getName() + "#" + field.getIdAsLong() + "]";
    return s;
  }
}
