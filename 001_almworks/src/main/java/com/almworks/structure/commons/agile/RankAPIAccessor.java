/*
 * Wraps the published agile RankService so callers can test whether a custom field is a rank field
 * and move one issue's rank before or after another. The service is fetched once, when the
 * instance is created, through an OSGi component lookup. Creation fails with IllegalStateException
 * if the service is absent, so every instance holds a non-null service. Lookup failures, including
 * linkage errors, are logged at debug level and reported as null.
 */
package com.almworks.structure.commons.agile;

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

public class RankAPIAccessor {
  private static final Logger logger = LoggerFactory.getLogger(RankAPIAccessor.class);
  /**
   * Field initializers run before the constructor body, so the null check in the constructor sees
   * the result of this lookup.
   */
  private final RankService myRankService = getRankService();

  public RankAPIAccessor() throws IllegalStateException {
    if (myRankService == null) {
      throw new IllegalStateException("no rank service published");
    }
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

  /**
   * Ensures that static references to GH classes are still OK and do not cause NoClassDefFoundError
   */
  public void verifyClasses() throws NoClassDefFoundError {
    RankChange.class.hashCode();
    RankService.class.hashCode();
  }

  public boolean isRankCustomField(CustomField customField) {
    // A null field answers false without calling the service.
    return customField != null && myRankService.isRankField(customField.getIdAsLong());
  }

  public boolean moveRank(StructurePluginHelper helper, CustomField rankField, @NotNull Issue movedIssue,
    @NotNull Issue baseIssue, boolean moveAfter)
  {
    // Each failed precondition answers false: a null field, a field without an id, or an error
    // reported by the helper for either issue and the current user.
    if (rankField == null)
      return false;
    Long id = rankField.getIdAsLong();
    if (id == null)
      return false;
    ApplicationUser user = helper.getUser();
    StructureError movedIssueError = helper.getIssueError(movedIssue, true, true, user);
    StructureError baseIssueError = helper.getIssueError(baseIssue, true, true, user);
    if (movedIssueError != null || baseIssueError != null)
      return false;
    // The level check avoids building the message string when tracing is off.
    if (logger.isTraceEnabled())
      logger.trace(debugThis(rankField) + " applies move " + movedIssue.getKey() + " onto " + baseIssue.getKey());
    ServiceOutcome<RankChange> result;
    // moveAfter true places movedIssue right after baseIssue, and false places it right before.
    if (moveAfter) {
      result = myRankService.rankAfter(user, id, movedIssue, baseIssue);
    } else {
      result = myRankService.rankBefore(user, id, movedIssue, baseIssue);
    }
    // Success requires a non-null outcome that reports itself valid.
    return result != null && result.isValid();
  }

  private String debugThis(CustomField field) {
    // For a field named "Rank" with id 10000 this gives "RankAPIAccessor[Rank#10000]".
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
