/*
 * Moves an issue's rank before or after another issue through the agile RankService, which is
 * fetched as an OSGi component when the object is built. The constructor throws when no service is
 * found, so a live instance always holds a non-null service. verifyClasses touches the rank API
 * classes so that a missing API shows up as NoClassDefFoundError before any use. moveRank checks
 * the field id and both issues for the helper's user before it asks the service to rank.
 */
package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.util.JiraComponents;
import com.atlassian.greenhopper.api.rank.RankChange;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RankAPIAccessor {
  private static final Logger logger = LoggerFactory.getLogger(RankAPIAccessor.class);
  private final RankService myRankService = JiraComponents.getOSGiComponentInstanceOfType(RankService.class);

  public RankAPIAccessor() throws IllegalStateException {
    if (myRankService == null) {
      throw new IllegalStateException("no rank service published");
    }
  }

  public void verifyClasses() throws NoClassDefFoundError {
    // Referencing the class literals forces the classes to load; the hash codes are discarded.
    RankChange.class.hashCode();
    RankService.class.hashCode();
  }

  public boolean isRankCustomField(CustomField customField) {
    return customField != null && myRankService.isRankField(customField.getIdAsLong());
  }

  public boolean moveRank(StructurePluginHelper helper, CustomField rankField, @NotNull Issue movedIssue,
    @NotNull Issue baseIssue, boolean moveAfter)
  {
    if (rankField == null) return false;
    Long id = rankField.getIdAsLong();
    if (id == null) return false;
    ApplicationUser user = helper.getUser();
    // Both issues are checked for the current user; if either reports an error, nothing is ranked
    // and false is returned.
    StructureError movedIssueError = helper.getIssueError(movedIssue, true, true, user);
    StructureError baseIssueError = helper.getIssueError(baseIssue, true, true, user);
    if (movedIssueError != null || baseIssueError != null)
      return false;
    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move " + movedIssue.getKey() + " onto " + baseIssue.getKey());
    ServiceOutcome<RankChange> result;
    // moveAfter true places movedIssue right after baseIssue, false right before it.
    if (moveAfter)
      result = myRankService.rankAfter(user, id, movedIssue, baseIssue);
    else
      result = myRankService.rankBefore(user, id, movedIssue, baseIssue);
    // A null outcome and an invalid ServiceOutcome both report failure.
    return result != null && result.isValid();
  }

  /**
   * Produces e.g. "RankAPIAccessor[Rank#10005]" for trace logging.
   */
  private String debugThis(CustomField field) {
    String s = toString();
    if (field != null) {
      s = s + "[" + field.getName() + "#" + field.getIdAsLong() + "]";
    }
    return s;
  }

  @Override
  public String toString() {
    return "RankAPIAccessor";
  }
}
