/*
 * An exception reporting that the parent-issue or sub-issue filter of a link synchronization
 * cannot be used, either because a saved filter could not be loaded or because its JQL did not
 * parse. Instances come only from the three static factories, and each one fixes the
 * StructureError and which details are filled in. The message is composed by describe before the
 * superclass constructor runs. The getters return the stored details for callers that need more
 * than the message.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.jql.parser.JqlParseErrorMessage;
import com.atlassian.jira.util.ErrorCollection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkSyncFilterException extends StructureException {
  private final boolean mySubIssueFilter;
  private final long mySavedFilterId;
  private final ErrorCollection mySavedFilterErrors;
  private final JqlParseErrorMessage myJqlParseError;

  /**
   * Only the factories below call this constructor, so every instance carries either
   * INACCESSIBLE_FILTER or INVALID_JQL.
   */
  private LinkSyncFilterException(StructureError error, boolean subIssueFilter, long savedFilterId, ErrorCollection savedFilterErrors, JqlParseErrorMessage jqlParseError) {
    // describe is static and runs inside the super call because the message must reach the
    // superclass constructor before any field of this object is assigned.
    super(error, describe(error, subIssueFilter, savedFilterId, savedFilterErrors, jqlParseError));
    // The assertion, active only with -ea, requires an error code from 2000 to 2099: 2005 gives 2
    // and 5 and passes, while 2100 gives a remainder of 100 and fails.
    assert error.getCode() / 1000 == 2 && error.getCode() % 1000 < 100;
    mySubIssueFilter = subIssueFilter;
    mySavedFilterId = savedFilterId;
    mySavedFilterErrors = savedFilterErrors;
    myJqlParseError = jqlParseError;
  }

  private static String describe(StructureError error, boolean subIssueFilter, long savedFilterId, ErrorCollection savedFilterErrors, JqlParseErrorMessage jqlError) {
    String msg;
    if (error == StructureError.INACCESSIBLE_FILTER) {
      // If a collection is present, each of its error messages becomes one line of the text;
      // otherwise only the filter ID can be reported.
      if (savedFilterErrors != null)
        msg = StringUtils.join(savedFilterErrors.getErrorMessages(), "\n");
      else
        msg = "Could not load saved filter #" + savedFilterId;
    } else if (error == StructureError.INVALID_JQL) {
      if (jqlError != null)
        msg = Util.getTextInJiraDefaultLocale(jqlError.getKey(), jqlError.getArguments());
      else
        msg = "Cannot parse the specified JQL";
    } else {
      msg = String.format("%s saved filter errors: %s saved filter ID: %s JQL error: %s", error, savedFilterErrors, savedFilterId, jqlError);
    }
    // For example, noSavedFilter(42, true) produces "Sub-Issue Filter is invalid. Could not load
    // saved filter #42".
    return (subIssueFilter ? "Sub-Issue" : "Parent Issue") + " Filter is invalid. " + msg;
  }

  public static LinkSyncFilterException savedFilterErrors(@NotNull ErrorCollection errors, long savedFilterId, boolean isSubIssueFilter) {
    return new LinkSyncFilterException(StructureError.INACCESSIBLE_FILTER, isSubIssueFilter, savedFilterId, errors, null);
  }

  public static LinkSyncFilterException noSavedFilter(long savedFilterId, boolean isSubIssueFilter) {
    return new LinkSyncFilterException(StructureError.INACCESSIBLE_FILTER, isSubIssueFilter, savedFilterId, null, null);
  }

  public static LinkSyncFilterException jqlError(@NotNull JqlParseErrorMessage jqlParseError, boolean isSubIssueFilter) {
    // The saved filter ID is 0 here, because a JQL parse error has no saved filter attached.
    return new LinkSyncFilterException(StructureError.INVALID_JQL, isSubIssueFilter, 0, null, jqlParseError);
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
