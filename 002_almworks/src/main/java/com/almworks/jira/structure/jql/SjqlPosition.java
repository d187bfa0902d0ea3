/*
 * Mutable line/column position in an S-JQL source that proceed advances and that is adjusted for
 * error messages. idx is package-visible and proceed leaves it unchanged, so callers move it
 * themselves.
 */
package com.almworks.jira.structure.jql;

import org.apache.commons.lang.StringUtils;

class SjqlPosition {
  int idx;
  private int myLine;
  private int myCol;

  public SjqlPosition(int idx, int line, int col) {
    this.idx = idx;
    myLine = line;
    myCol = col;
  }

  public static SjqlPosition start() {
    // Before the first character, with column 0 until proceed reads a character.
    return new SjqlPosition(-1, 1, 0);
  }

  public SjqlPosition(SjqlPosition that) {
    this(that.getIdx(), that.getLine(), that.getCol());
  }

  /**
   * '\r' does not advance the column, so CRLF counts as one line break.
   */
  void proceed(char c) {
    if (c == '\n') {
      myLine++;
      myCol = 0;
    } else if (c != '\r')
      myCol++;
  }

  public int getIdx() {
    return idx;
  }

  public int getLine() {
    return myLine;
  }

  public int getCol() {
    return myCol;
  }

  public SjqlPosition toUserFriendlyForm(String source) {
    if (idx >= source.length()) { // position behind the end of string
      int newIdx = source.length() - 1;
      myCol -= idx - newIdx;
      idx = newIdx;
    }

    while (myCol == 0 && idx >= 0) {
      assert source.charAt(idx) == '\n';
      idx--;
      myCol = idx - source.substring(0, idx + 1).lastIndexOf((int) '\n');
      myLine--;
    }

    if (myCol == 0) myCol = 1;

    if (idx < 0) idx = 0;

    return this;
  }

  public static SjqlPosition lastSymbol(String src) {
    src = src.replaceAll("\n+$", ""); // trim trailing newlines
    int ln = 1 + StringUtils.countMatches(src, "\n"); // number of lines
    int col = Math.max(1, src.length() - (src.lastIndexOf("\n") + 1)); // chars after the last newline, at least 1
    return new SjqlPosition(src.length() - 1, ln, col);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SjqlPosition position = (SjqlPosition) o;

    if (myCol != position.myCol) return false;
    if (idx != position.idx) return false;
    if (myLine != position.myLine) return false;

    return true;
  }

  public int hashCode() {
    int result = idx;
    result = 31 * result + myLine;
    result = 31 * result + myCol;
    return result;
  }

  public String toString() {
    return "[" + idx + "] line " + myLine + " col " + myCol;
  }
}
