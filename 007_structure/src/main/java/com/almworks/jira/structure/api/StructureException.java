/*
 * Checked exception that carries a StructureError, optional structure and issue ids, and the
 * caller's message. Every shorter constructor delegates to the five-argument one. That constructor
 * builds the full message text before it stores the fields, and it may look up the issue key in
 * JIRA for that text.
 */
package com.almworks.jira.structure.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;

import org.jetbrains.annotations.Nullable;

public class StructureException extends Exception {
  /**
   * Read once when the class loads. Setting the system property to "true", in any case, skips the
   * issue key lookup.
   */
  private static final boolean ISSUE_LOOKUP_DISABLED = "true".equalsIgnoreCase(System.getProperty("structure.exception.disable.lookup"));
  private final StructureError myError;
  /**
   * Holds 0 when no structure id was given; myIssue does the same for the issue.
   */
  private final long myStructure;
  private final long myIssue;
  @Nullable private final String myProblemDetails;


  public StructureException(StructureError error, @Nullable Long structure, @Nullable Long issue, @Nullable String message, @Nullable Throwable cause) {
    super(createMessage(message, error, structure, issue), cause);
    // A null error is replaced by GENERIC_ERROR, which matches what createMessage prints.
    myError = (error != null) ? error : StructureError.GENERIC_ERROR;
    myStructure = (structure != null) ? structure : 0;
    myIssue = (issue != null) ? issue : 0;
    myProblemDetails = message;
  }

  private static String createMessage(String message, StructureError error, Long structure, Long issue) {
    StringBuilder b = new StringBuilder();
    if (error == null) error = StructureError.GENERIC_ERROR;
    // For LOCK_FAILED with the message "bad" and no ids, the text is "bad: structure LOCK_FAILED
    // (code:5004)".
    if (message != null) b.append(message).append(": ");
    b.append("structure ").append(error.name()).append(" (code:").append(error.getCode());
    // Ids of zero or less are left out of the text; structure 12 adds " structure:12" before the
    // closing parenthesis.
    if (structure != null && structure > 0) b.append(" structure:").append(structure);
    if (issue != null && issue > 0) {
      b.append(" issue:").append(issue);
      if (!ISSUE_LOOKUP_DISABLED)
        try {
          IssueManager issueManager = ComponentAccessor.getIssueManager();
          MutableIssue mutableIssue = issueManager.getIssueObject(issue);
          if (mutableIssue != null)
            b.append(" key:").append(mutableIssue.getKey());
        } catch (Exception ignored) {
        }
    }
    b.append(')');
    return b.toString();
  }

  public StructureException(StructureError error) {
    this(error, null, null, null, null);
  }

  public StructureException(StructureError error, String message) {
    this(error, null, null, message, null);
  }

  public StructureException(StructureError error, Long structure, Long issue) {
    this(error, structure, issue, null, null);
  }

  public StructureException(StructureError error, Long structure) {
    this(error, structure, null, null, null);
  }

  public StructureException(StructureError error, Long structure, Long issue, String message) {
    this(error, structure, issue, message, null);
  }

  public StructureError getError() {
    return myError;
  }

  public long getStructure() {
    return myStructure;
  }

  public long getIssue() {
    return myIssue;
  }

  /**
   * @return the message that was given with the error, or an empty string
   */
  public String getProblemDetails() {
    return myProblemDetails == null ? "" : myProblemDetails;
  }

  /**
   * @return 0: errors of this API are about a structure or an issue, never about a view
   */
  public long getView() {
    return 0;
  }
}
