/*
 * Exception raised when the parent or child issue filter of link synchronization cannot be used:
 * the saved filter is inaccessible or missing, or the JQL does not parse. Each factory method
 * fills only the fields that apply to its case, and the others stay null or zero.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.util.ErrorCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkSyncFilterException extends StructureException {
  private final boolean mySubIssueFilter;
  private final long mySavedFilterId;
  private final ErrorCollection mySavedFilterErrors;
  private final JqlParseErrorMessage myJqlParseError;

  private LinkSyncFilterException(StructureError error, boolean subIssueFilter, long savedFilterId,
    ErrorCollection savedFilterErrors, JqlParseErrorMessage jqlParseError)
  {
    super(error);
    // Checks that the error code lies in 2000–2099; for example, 2050 gives 2050 / 1000 = 2 and
    // 2050 % 1000 = 50.
    assert error.getCode() / 1000 == 2 && error.getCode() % 1000 < 100;
    mySubIssueFilter = subIssueFilter;
    mySavedFilterId = savedFilterId;
    mySavedFilterErrors = savedFilterErrors;
    myJqlParseError = jqlParseError;
  }

  public static LinkSyncFilterException savedFilterErrors(@NotNull ErrorCollection errors, long savedFilterId,
    boolean isSubIssueFilter)
  {
    return new LinkSyncFilterException(StructureError.INACCESSIBLE_FILTER, isSubIssueFilter, savedFilterId, errors, null);
  }

  public static LinkSyncFilterException noSavedFilter(long savedFilterId, boolean isSubIssueFilter) {
    // A missing saved filter carries no error collection, so getSavedFilterErrors returns null
    // here.
    return new LinkSyncFilterException(StructureError.INACCESSIBLE_FILTER, isSubIssueFilter, savedFilterId, null, null);
  }

  public static LinkSyncFilterException jqlError(@NotNull JqlParseErrorMessage jqlParseError, boolean isSubIssueFilter) {
    // JQL errors have no saved filter, so the id is 0 and getSavedFilterErrors is null.
    return new LinkSyncFilterException(StructureError.INVALID_JQL, isSubIssueFilter, 0, null, jqlParseError);
  }

  /**
   * Tells whether the failing filter was the child-side (sub-issue) one or the parent-side one.
   */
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
