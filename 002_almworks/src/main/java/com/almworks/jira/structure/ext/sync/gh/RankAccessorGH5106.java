/*
 * Moves one issue directly before or after another in a rank custom field by calling a rank
 * service through reflection, after turning both issues into rankable objects. moveRank gets the
 * rank service and the rankable factory from the service locator that RankServiceWrapper shares.
 * It then resolves rankAfter or rankBefore, whose last two parameters are the loaded rankable
 * class, converts both issues with fromIssue and reads isValid on the returned outcome. Each
 * failed step logs and gives false rather than throwing.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

class RankAccessorGH5106 extends RankServiceWrapper {
  private Class<?> myRankableClass;
  private Object myRankableFactory;

  @Override
  public String toString() {
    return "RankAccessorGH5106";
  }

  /**
   * Returns true only when the outcome's isValid returns Boolean.TRUE. A null field, a missing
   * service, class or method, a null rankable, or any reflective exception gives false.
   */
  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue,
    boolean moveDown)
  {
    if (rankField == null) return false;

    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move (GH5.10.6+) " + movedIssue.getKey() + " onto " + baseIssue.getKey());

    Object rankService = getRankService();
    if (rankService == null) return false;

    Class<?> rankableClass = getRankableClass();
    if (rankableClass == null) return false;

    String rankMethod = moveDown ? "rankAfter" : "rankBefore";
    // With moveDown true, rankAfter is used; with false, rankBefore. The signature lookup needs
    // the rankable class, which is why that class is loaded before this step.
    Method m = getCachedMethod(rankService, rankMethod, User.class, long.class, rankableClass, rankableClass);
    if (m == null) return false;

    Object rankableFactory = getRankableFactory();
    if (rankableFactory == null) return false;
    Method fromIssue = getCachedMethod(rankableFactory, "fromIssue", Issue.class);
    if (fromIssue == null) return false;
    Object movedRankable;
    Object baseRankable;
    try {
      movedRankable = fromIssue.invoke(rankableFactory, movedIssue);
      baseRankable = fromIssue.invoke(rankableFactory, baseIssue);
    } catch (Exception e) {
      logger.warn(debugThis(rankField) + " could not call GH RankableFactory", e);
      return false;
    }
    if (movedRankable == null) {
      logger.warn(debugThis(rankField) + " got null as Rankable for " + movedIssue.getKey());
      return false;
    }
    if (baseRankable == null) {
      logger.warn(debugThis(rankField) + " got null as Rankable for " + baseIssue.getKey());
      return false;
    }

    try {
      Object r = m.invoke(rankService, user, rankField.getIdAsLong(), movedRankable, baseRankable);
      if (r == null) {
        logger.warn(debugThis(rankField) + " could not change rank of " + movedIssue.getKey() + ": no outcome");
        return false;
      }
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

  /**
   * Loads the rankable class lazily and keeps it. If loading fails, the field stays null and the
   * next call tries again.
   */
  private Class<?> getRankableClass() {
    Class<?> r = myRankableClass;
    if (r == null) {
      try {
        myRankableClass = r = loadClass("com.atlassian.greenhopper.api.rank.Rankable");
      } catch (Exception e) {
        logger.warn(this + " cannot load the Rankable class", e);
      }
    }
    return r;
  }

  private Object getRankableFactory() {
    Object r = myRankableFactory;
    if (r != null) return r;
    try {
      r = getServiceFromLocator("getRankableFactory");
      if (r != null) {
        myRankableFactory = r;
        // Cleared because the cache is keyed only by method name, so entries found on an earlier
        // object must not be reused.
        myMethodCache.clear();
      } else
        logger.warn(this + " cannot get GH RankableFactory (null)");
      return r;
    } catch (Exception e) {
      logger.warn(this + " cannot access RankableFactory", e);
      return null;
    }
  }
}
