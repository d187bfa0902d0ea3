/*
 * Moves an issue before or after another by reflectively calling a rank service whose rankBefore
 * and rankAfter methods take the two issues plus an error collection. The service comes from
 * RankServiceWrapper's locator. The error collection is one instance, created by class name and
 * cleared before each reuse. Success is judged only by a non-null return value.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

class RankAccessorGH58 extends RankServiceWrapper {
  /**
   * One error collection shared by all moveRank calls on this accessor; it is cleared on reuse
   * rather than created again.
   */
  private Object myErrorCollection;

  @Override
  public String toString() {
    return "RankAccessorGH58";
  }

  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue,
    boolean moveDown)
  {
    if (rankField == null) return false;

    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move (GH5.8+) " + movedIssue.getKey() + " onto " + baseIssue.getKey());

    Object rankService = getRankService();
    if (rankService == null) return false;

    Object errorCollection = getErrorCollection();
    if (errorCollection == null) return false;

    // The last parameter type is the runtime class of the collection instance, so this lookup has
    // to follow getErrorCollection.
    Method m = getCachedMethod(rankService, moveDown ? "rankAfter" : "rankBefore", User.class, long.class,
      Issue.class, Issue.class, errorCollection.getClass());
    if (m == null) return false;
    Object r;
    try {
      r = m.invoke(rankService, user, rankField.getIdAsLong(), movedIssue, baseIssue, errorCollection);
      if (r == null)
        logger.warn(debugThis(rankField) + " could not change rank of " + movedIssue.getKey());
    } catch (Exception e) {
      logger.warn(debugThis(rankField) + " could not call GH RankService", e);
      return false;
    }
    return r != null;
  }

  private Object getErrorCollection() {
    Object r = myErrorCollection;
    if (r != null) {
      // If clear cannot be found or throws, a new instance is created below and replaces the
      // cached one.
      Method clear = getCachedMethod(r, "clear");
      if (clear != null) {
        try {
          clear.invoke(r);
          return r;
        } catch (Exception e) {
          logger.warn(this + " cannot clear GH ErrorCollection", e);
        }
      }
    }
    try {
      ClassLoader cl = this.getClass().getClassLoader();
      Class ErrorCollection = cl.loadClass("com.atlassian.greenhopper.model.validation.ErrorCollection");
      r = ErrorCollection.newInstance();
      myErrorCollection = r;
      return r;
    } catch (Exception e) {
      logger.warn(this + " cannot create GH ErrorCollection", e);
    }
    return null;
  }
}
