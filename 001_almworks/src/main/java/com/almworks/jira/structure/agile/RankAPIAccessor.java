/*
 * Wraps the agile plugin's rank service, looked up from the OSGi container, to check whether a
 * custom field is a rank field and to move one issue directly before or after another.
 * Construction fails fast when the service cannot be found, so every method can assume the service
 * field is set. Moves are refused, returning false, unless both issues pass the helper's issue
 * check for the current user.
 */
package com.almworks.jira.structure.agile;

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
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper of GreenHopper's RankService.
 * Constructor throws IllegalStateException if no rank service found in OSGi container.
 */
public class RankAPIAccessor {
  private static final Logger logger = LoggerFactory.getLogger(RankAPIAccessor.class);

  private final RankService myRankService;

  /**
   * Throws IllegalStateException instead of allowing a null service, which keeps isRankCustomField
   * and moveRank free of null checks on it.
   */
  public RankAPIAccessor() throws IllegalStateException {
    myRankService = getRankService();
    if (myRankService == null)
      throw new IllegalStateException("no rank service published");
  }

  @Nullable
  public static RankService getRankService() {
    try {
      return JiraComponents.getOSGiComponentInstanceOfType(RankService.class);
    } catch (Exception | LinkageError e) {
      logger.debug("cannot load GreenHopper API classes", e);
      return null;
    }
  }

  public void verifyClasses() throws NoClassDefFoundError {
    //noinspection ResultOfMethodCallIgnored
    RankChange.class.hashCode();
    //noinspection ResultOfMethodCallIgnored
    RankService.class.hashCode();
  }

  public boolean isRankCustomField(CustomField customField) {
    // A null field is not a rank field; otherwise the rank service decides from the field's
    // numeric id.
    return customField != null && myRankService.isRankField(customField.getIdAsLong());
  }

  public boolean moveRank(StructurePluginHelper helper, CustomField rankField, @NotNull Issue movedIssue, @NotNull Issue baseIssue,
    boolean moveAfter)
  {
    if (rankField == null)
      return false;
    Long id = rankField.getIdAsLong();
    if (id == null)
      return false;
    final ApplicationUser user = helper.getUser();
    // check user's permissions
    StructureError movedIssueError = helper.getIssueError(movedIssue, true, true, user);
    StructureError baseIssueError = helper.getIssueError(baseIssue, true, true, user);
    if (movedIssueError != null || baseIssueError != null)
      return false;
    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move " + movedIssue.getKey() + " onto " + baseIssue.getKey());
    // moveAfter true places movedIssue right after baseIssue, false right before it; success means
    // the service returned a valid outcome.
    ServiceOutcome<RankChange> result = moveAfter
      ? myRankService.rankAfter(user, id, movedIssue, baseIssue)
      : myRankService.rankBefore(user, id, movedIssue, baseIssue);
    return result != null && result.isValid();
  }

  /**
   * Builds the trace label, appending the field name and id in brackets when a field is given.
   */
  private String debugThis(CustomField field) {
    String s = toString();
    if (field != null)
      s += "[" + field.getName() + "#" + field.getIdAsLong() + "]";
    return s;
  }

  @Override
  public String toString() {
    return "RankAPIAccessor";
  }
}
