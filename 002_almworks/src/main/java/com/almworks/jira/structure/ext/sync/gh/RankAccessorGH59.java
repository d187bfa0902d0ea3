/*
 * Moves an issue before or after another by reflectively calling rankBefore or rankAfter on the
 * rank service with the user, the rank field's id and both issues, then reading isValid on the
 * returned outcome. A missing service, method or outcome, and any reflective exception, is logged
 * and returns false.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

class RankAccessorGH59 extends RankServiceWrapper {

  @Override
  public String toString() {
    return "RankAccessorGH59";
  }

  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue,
    boolean moveDown)
  {
    if (rankField == null) return false;

    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move (GH5.9+) " + movedIssue.getKey() + " onto " + baseIssue.getKey());

    Object rankService = getRankService();
    if (rankService == null) return false;

    String rankMethod = moveDown ? "rankAfter" : "rankBefore";
    Method m = getCachedMethod(rankService, rankMethod, User.class, long.class, Issue.class, Issue.class);
    if (m == null) return false;

    try {
      Object r = m.invoke(rankService, user, rankField.getIdAsLong(), movedIssue, baseIssue);
      if (r == null) {
        logger.warn(debugThis(rankField) + " could not change rank of " + movedIssue.getKey() + ": no outcome");
        return false;
      }
      // The isValid lookup goes through the same name-keyed cache as rankAfter and rankBefore, so
      // once found it is reused for every later outcome object.
      Method isValid = getCachedMethod(r, "isValid");
      if (isValid == null) {
        logger.warn(debugThis(rankField) + " cannot determine the result of " + rankMethod + ": " + r + " " + r.getClass());
        return false;
      }
      Object valid = isValid.invoke(r);
      return Boolean.TRUE.equals(valid);
    } catch (Exception e) {
      logger.warn(debugThis(rankField) + " could not call GH RankService", e);
    }

    return false;
  }
}
