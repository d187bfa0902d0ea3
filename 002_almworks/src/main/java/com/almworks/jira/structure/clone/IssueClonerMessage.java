/*
 * Immutable record of one warning or error raised while cloning issues, optionally tied to an
 * issue, a field and a throwable; getException turns that throwable into display text.
 */
package com.almworks.jira.structure.clone;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Issue clone service message
 *
 */

public class IssueClonerMessage {

  public enum Severity { WARNING, ERROR }

  private final Severity mySeverity;
  private final String myIssue;
  private final String myField;
  private final String myText;
  private final Throwable myException;

  /**
   * Short form for messages tied to no issue, field or exception.
   */
  public IssueClonerMessage(IssueClonerMessage.Severity severity, String text) {
    this(severity, null, null, text, null);
  }

  public IssueClonerMessage(Severity severity, String issue, String field, String text, Throwable exception) {
    mySeverity = severity;
    myIssue = issue;
    myField = field;
    myText = text;
    myException = exception;
  }

  public boolean hasException() {
    return myException != null;
  }

  /**
   * Gives an empty string when no throwable is held; otherwise a header line of class name and
   * message, then the full stack trace, e.g. "java.lang.IllegalStateException: bad state" followed
   * by the trace lines; a null message prints as "null".
   */
  public String getException() {
    Throwable e = myException;
    if (e == null) {
      return "";
    }
    StringWriter r = new StringWriter();
    PrintWriter pw = new PrintWriter(r);
    pw.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\n");
    e.printStackTrace(pw);
    pw.close();
    return r.toString();
  }

  public Severity getSeverity() {
    return mySeverity;
  }

  public String getIssue() {
    return myIssue;
  }

  public String getField() {
    return myField;
  }

  public String getText() {
    return myText;
  }
}
