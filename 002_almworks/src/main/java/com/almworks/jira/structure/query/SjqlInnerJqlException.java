package com.almworks.jira.structure.query;

import com.almworks.jira.structure.util.lang.PositionAwareCharSource;
import com.almworks.jira.structure.util.lang.SourcePosition;
import com.atlassian.jira.jql.parser.JqlParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A failure in an inner JQL fragment ("[...]"): the error position and the opening '['.
 */
public class SjqlInnerJqlException extends Exception {
  private final SourcePosition myPosition;
  private final SourcePosition myLBracket;
  private final JqlParseException myJqlParseError;

  protected SjqlInnerJqlException(@NotNull SourcePosition position, @NotNull SourcePosition lbracket, @Nullable JqlParseException jqlParseError) {
    myPosition = position;
    myLBracket = lbracket;
    myJqlParseError = jqlParseError;
  }

  @NotNull
  public SourcePosition getPosition() {
    return myPosition;
  }

  /**
   * The '[' of the inner JQL that failed
   */
  @NotNull
  public SourcePosition getLBracket() {
    return myLBracket;
  }

  /**
   * Null when the inner JQL has no matching ']'
   */
  @Nullable
  public JqlParseException getJqlParseError() {
    return myJqlParseError;
  }

  /**
   * The JQL parser's line and column (1-based line, relative to the text after '[') as a position in the whole source.
   */
  public static SjqlInnerJqlException parseException(PositionAwareCharSource source, SourcePosition lbracket, JqlParseException e) {
    int jqlLn = e.getLineNumber();
    int jqlCol = e.getColumnNumber();
    SourcePosition position;
    // A negative line or column means the JQL parser gave no location, so the source's current
    // position is used instead.
    if (jqlLn >= 0 && jqlCol >= 0) {
      // JQL offsets count from the character just after '['.
      int idx = source.offsetToIdx(lbracket.index() + 1, jqlLn, jqlCol);
      int ln = lbracket.getLine() + jqlLn - 1;
      int col = (jqlLn == 1 ? lbracket.getCol() : 0) + jqlCol;
      position = new SourcePosition(idx, ln, col);
    } else {
      position = source.getUserFriendlyPosition();
    }
    return new SjqlInnerJqlException(position, lbracket, e);
  }

  public static SjqlInnerJqlException noMatchingRBracket(PositionAwareCharSource source, SourcePosition lbracket) {
    // There is no parse error to carry, so getJqlParseError returns null.
    return new SjqlInnerJqlException(source.getUserFriendlyPosition(), lbracket, null);
  }
}
