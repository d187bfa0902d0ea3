/*
 * Reports an invalid sub-issue or parent-issue filter for link sync as a StructureException whose
 * message is built once, at construction, from whichever details the chosen factory supplied.
 * Callers create it only through the three static factories. Each factory picks the error code
 * (INACCESSIBLE_FILTER for saved-filter problems, INVALID_JQL for parse failures) and leaves the
 * details it doesn't need null or 0. The getters then expose those raw details alongside the
 * message.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.util.ErrorCollection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thrown when there is a problem with the link-sync attached filter.
 * Depending on the problem, it may hold one of the following:
 * <ul>
 *     <li>the saved filter ID and the list of errors for that saved filter</li>
 *     <li>the JQL parse error message</li>
 * </ul>
 */
public class LinkSyncFilterException extends StructureException {
  /**
   * True when the failing filter is the sub-issue one and false for the parent-issue filter; it
   * selects the prefix of the message.
   */
  private final boolean mySubIssueFilter;
  private final long mySavedFilterId;
  private final ErrorCollection mySavedFilterErrors;
  private final JqlParseErrorMessage myJqlParseError;

  /**
   * Private, so the pairing of error code and non-null details comes only from the factories
   * below.
   */
  private LinkSyncFilterException(StructureError error, boolean subIssueFilter, long savedFilterId,
    ErrorCollection savedFilterErrors, JqlParseErrorMessage jqlParseError)
  {
    super(error, describe(error, subIssueFilter, savedFilterId, savedFilterErrors, jqlParseError));
    mySubIssueFilter = subIssueFilter;
    mySavedFilterId = savedFilterId;
    mySavedFilterErrors = savedFilterErrors;
    myJqlParseError = jqlParseError;
  }

  private static String describe(StructureError error, boolean subIssueFilter, long savedFilterId,
    ErrorCollection savedFilterErrors, JqlParseErrorMessage jqlError)
  {
    String msg;
    // Saved-filter errors are joined one per line; without them only the filter id is reported.
    // Example: noSavedFilter(42, false) gives a message that starts with the Parent Issue prefix
    // and ends with Could not load saved filter #42.
    if (error == InternalErrors.INACCESSIBLE_FILTER) {
      if (savedFilterErrors != null)
        msg = StringUtils.join(savedFilterErrors.getErrorMessages(), "\n");
      else
        msg = "Could not load saved filter #" + savedFilterId;
    } else if (error == InternalErrors.INVALID_JQL) {
      // The parse error is rendered from its message key and arguments through
      // Util.getTextInJiraDefaultLocale; without a parse error a fixed text is used.
      if (jqlError != null)
        msg = Util.getTextInJiraDefaultLocale(jqlError.getKey(), jqlError.getArguments());
      else
        msg = "Cannot parse the specified JQL";
    } else {
      msg = String.format("%s saved filter errors: %s saved filter ID: %s JQL error: %s", error, savedFilterErrors, savedFilterId, jqlError);
    }
    return (subIssueFilter ? "Sub-Issue" : "Parent Issue") + "Filter is invalid. " + msg;
  }

  public static LinkSyncFilterException savedFilterErrors(@NotNull ErrorCollection errors, long savedFilterId,
    boolean isSubIssueFilter)
  {
    return new LinkSyncFilterException(InternalErrors.INACCESSIBLE_FILTER, isSubIssueFilter, savedFilterId, errors, null);
  }

  public static LinkSyncFilterException noSavedFilter(long savedFilterId, boolean isSubIssueFilter) {
    return new LinkSyncFilterException(InternalErrors.INACCESSIBLE_FILTER, isSubIssueFilter, savedFilterId, null, null);
  }

  public static LinkSyncFilterException jqlError(@NotNull JqlParseErrorMessage jqlParseError, boolean isSubIssueFilter) {
    // A JQL error has no saved filter, so the id is 0 and getSavedFilterId returns 0 for this kind
    // of exception.
    return new LinkSyncFilterException(InternalErrors.INVALID_JQL, isSubIssueFilter, 0, null, jqlParseError);
  }

  public boolean isSubIssueFilter() {
    return mySubIssueFilter;
  }

  public long getSavedFilterId() {
    return mySavedFilterId;
  }

  @Nullable
  public ErrorCollection getSavedFilterErrors() {
    return mySavedFilterErrors;
  }

  @Nullable
  public JqlParseErrorMessage getJqlParseError() {
    return myJqlParseError;
  }
}
