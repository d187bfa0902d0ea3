/*
 * Ranks one issue directly before or after another in a rank custom field through the RankService
 * looked up in the OSGi registry when the object is built. moveRank checks the field and its id,
 * traces the move, and then calls rankAfter for a downward move or rankBefore otherwise, reporting
 * whether the outcome is valid.
 */
package com.almworks.jira.structure.ext.sync.gh;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.greenhopper.api.rank.RankChange;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;

/**
 * Moves issues in the rank field through the GreenHopper rank service.
 */
class GreenhopperAPIAccessor extends RankServiceWrapper {
  private final RankService myRankService = ComponentAccessor.getOSGiComponentInstanceOfType(RankService.class);

  /**
   * Construction fails when no RankService is published, so moveRank can call the service without
   * checking for null.
   */
  public GreenhopperAPIAccessor() throws IllegalStateException {
    if (myRankService == null)
      throw new IllegalStateException("no rank service published");
  }

  @Override
  public void verifyClasses() throws NoClassDefFoundError {
    // Touching both class literals loads the classes, so a missing class shows up here as
    // NoClassDefFoundError rather than during a move.
    RankChange.class.hashCode();
    RankService.class.hashCode();
  }

  @Override
  public String toString() {
    return "GHAPIRankAccessor";
  }

  @Override
  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue, boolean moveDown) {
    if (rankField == null)
      return false;

    Long id = rankField.getIdAsLong();
    // The service is addressed by the numeric field id, so a field without one is not moved.
    if (id == null)
      return false;

    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move " + movedIssue.getKey() + " onto " + baseIssue.getKey());

    ServiceOutcome<RankChange> result;
    if (moveDown) {
      result = myRankService.rankAfter(user, id, movedIssue, baseIssue);
    } else {
      result = myRankService.rankBefore(user, id, movedIssue, baseIssue);
    }
    // A null or invalid outcome returns false; true means only that the service accepted the
    // request.
    return (result != null && result.isValid());
  }
}
