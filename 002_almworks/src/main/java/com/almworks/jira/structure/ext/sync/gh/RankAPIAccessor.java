/*
 * Wraps the rank service taken from OSGi to tell whether a custom field is a rank field and to
 * move one issue's rank before or after another. The constructor throws IllegalStateException when
 * no service is published, and verifyClasses lets a caller trigger NoClassDefFoundError at a
 * chosen point.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RankAPIAccessor {
  private static final Logger logger = LoggerFactory.getLogger(RankAPIAccessor.class);

  private final RankService myRankService;

  public RankAPIAccessor() throws IllegalStateException {
    myRankService = ComponentAccessor.getOSGiComponentInstanceOfType(RankService.class);
    if (myRankService == null) throw new IllegalStateException("no rank service published");
  }

  public void verifyClasses() throws NoClassDefFoundError {
    // Touching the class literals loads the API classes, so a missing class fails here rather than
    // later.
    RankChange.class.hashCode();
    RankService.class.hashCode();
  }

  public boolean isRankCustomField(CustomField customField) {
    return customField != null && myRankService.isRankField(customField.getIdAsLong());
  }

  public boolean moveRank(User user, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue, boolean moveDown) {
    // A null field or field id returns false without calling the service.
    if (rankField == null) return false;
    Long id = rankField.getIdAsLong();
    if (id == null) return false;
    if (logger.isTraceEnabled()) logger.trace(debugThis(rankField) + " applies move " + movedIssue.getKey() + " onto " + baseIssue.getKey());
    ServiceOutcome<RankChange> result;
    // moveDown ranks the moved issue after the base issue; otherwise it goes before it.
    if (moveDown) {
      result = myRankService.rankAfter(user, id, movedIssue, baseIssue);
    } else {
      result = myRankService.rankBefore(user, id, movedIssue, baseIssue);
    }
    // A null or invalid outcome is reported as false.
    return result != null && result.isValid();
  }

  private String debugThis(CustomField field) {
    String s = this.toString();
    if (field != null) s += "[" + field.getName() + "#" + field.getIdAsLong() + "]";
    return s;
  }
  
  @Override
  public String toString() {
    return "GHAPIRankAccessor";
  }
}
