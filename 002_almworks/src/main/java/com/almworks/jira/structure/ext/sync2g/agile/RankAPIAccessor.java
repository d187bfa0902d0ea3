/*
 * Wraps the agile rank service so callers can test whether a custom field is a rank field and rank
 * one issue directly before or after another. The constructor looks the service up once and throws
 * IllegalStateException if none is published. verifyClasses lets callers check that the rank API
 * classes load before using this class.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.greenhopper.api.rank.RankChange;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides sync access to GreenHopper rank API
 */
public class RankAPIAccessor {
  private static final Logger logger = LoggerFactory.getLogger(RankAPIAccessor.class);
  private final RankService myRankService;

  public RankAPIAccessor() throws IllegalStateException {

    // get services once to cache them, or fail immediately if unavailable
    myRankService = ComponentAccessor.getOSGiComponentInstanceOfType(RankService.class);

    if (myRankService == null) {
      throw new IllegalStateException("no rank service published");
    }
  }

  /**
   * Checks that GreenHopper rank classes are present at runtime
   *
   * @throws java.lang.NoClassDefFoundError if classes are not available
   */
  public void verifyClasses() throws NoClassDefFoundError {
    // The hash values are thrown away; referring to the class literals is what makes a missing
    // class fail here.
    RankChange.class.hashCode();
    RankService.class.hashCode();
  }

  public boolean isRankCustomField(CustomField customField) {
    // A null field counts as not a rank field instead of failing.
    return customField != null && myRankService.isRankField(customField.getIdAsLong());
  }

  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue, boolean moveAfter) {
    if (rankField == null) {
      return false;
    }
    Long id = rankField.getIdAsLong();
    // A field without a numeric id cannot be ranked, so the move counts as failed.
    if (id == null) return false;    

    if (logger.isTraceEnabled()) {
      logger.trace(debugThis(rankField) + " applies move " + movedIssue.getKey() + " onto " + baseIssue.getKey());
    }
    ServiceOutcome<RankChange> result;
    if (moveAfter) {
      result = myRankService.rankAfter(user, id, movedIssue, baseIssue);
    } else {
      result = myRankService.rankBefore(user, id, movedIssue, baseIssue);
    }
    // A null outcome and an invalid one both count as failure.
    return result != null && result.isValid();
  }

  private String debugThis(CustomField field) {
    // Gives this object's name followed by the field's name and id in brackets, for trace logs.
    String s = toString();
    if (field != null) {
      s += "[" + field.getName() + "#" + field.getIdAsLong() + "]";
    }
    return s;
  }

  @Override
  public String toString() {
    return "RankAPIAccessor";
  }
}
