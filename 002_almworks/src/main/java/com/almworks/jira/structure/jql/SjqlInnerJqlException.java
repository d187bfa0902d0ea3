/*
 * Exception for inner JQL errors in an SJQL query. It records the error position in the whole
 * source, the opening bracket's position and, when there is one, the JQL parser's error. One
 * factory maps a parser error onto the source; the other reports a missing closing bracket.
 */
package com.almworks.jira.structure.jql;

import com.atlassian.jira.jql.parser.JqlParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SjqlInnerJqlException extends Exception {
  private final SjqlPosition myPosition;
  private final SjqlPosition myLBracket;
  private final JqlParseException myJqlParseError;

  protected SjqlInnerJqlException(@NotNull SjqlPosition position, @NotNull SjqlPosition lbracket, @Nullable JqlParseException jqlParseError) {
    myPosition = position;
    myLBracket = lbracket;
    myJqlParseError = jqlParseError;
  }

  @NotNull
  public SjqlPosition getPosition() {
    return myPosition;
  }

  /**
   * Starting bracket (left bracket) of inner JQL which caused error
   */
  @NotNull
  public SjqlPosition getLBracket() {
    return myLBracket;
  }

  @Nullable
  public JqlParseException getJqlParseError() {
    return myJqlParseError;
  }

  /**
   * Maps the JQL parser's line and column (relative to the inner JQL) onto a position in the whole source.
   */
  public static SjqlInnerJqlException parseException(PositionAwareCharSource source, SjqlPosition lbracket, JqlParseException e) {
    int jqlLn = e.getLineNumber();
    int jqlCol = e.getColumnNumber();
    SjqlPosition position;
    if (jqlLn >= 0 && jqlCol >= 0) {
      // The inner JQL begins one character after the bracket, so the offset is counted from there.
      int idx = source.offsetToIdx(lbracket.getIdx() + 1, jqlLn, jqlCol);
      int ln = lbracket.getLine() + jqlLn - 1;
      int col = (jqlLn == 1 ? lbracket.getCol() : 0) + jqlCol;
      position = new SjqlPosition(idx, ln, col);
    } else {
      // A negative line or column means the parser gave no location, so the source's current
      // position is used.
      position = source.getUserFriendlyPosition();
    }
    return new SjqlInnerJqlException(position, lbracket, e);
  }

  public static SjqlInnerJqlException noMatchingRBracket(PositionAwareCharSource source, SjqlPosition lbracket) {
    // No parser error exists here, so the JQL error is null.
    return new SjqlInnerJqlException(source.getUserFriendlyPosition(), lbracket, null);
  }
}
