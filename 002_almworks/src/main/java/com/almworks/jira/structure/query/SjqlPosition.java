package com.almworks.jira.structure.query;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable class representing character position (row, col, and index)
 */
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
    return new SjqlPosition(-1, 1, 0);
  }

  public SjqlPosition(SjqlPosition that) {
    this(that.getIdx(), that.getLine(), that.getCol());
  }

  void proceed(char c) {
    if (c == '\n') {
      myLine++;
      myCol = 0;
    } else {
      if (c != '\r') {
        myCol++;
      }
    }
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
    if (idx >= source.length()) {
      int newIdx = source.length() - 1;
      myCol -= idx - newIdx;
      idx = newIdx;
    }
    while (myCol == 0 && idx >= 0) {
      assert source.charAt(idx) == '\n';
      idx--;
      myCol = idx - source.substring(0, idx + 1).lastIndexOf('\n');
      myLine--;
    }

    // A column still 0 (an empty line) becomes 1, and an index of -1 becomes 0.
    if (myCol == 0) {
      myCol = 1;
    }
    if (idx < 0) {
      idx = 0;
    }
    return this;
  }

  /**
   * Return index, line and column of the last symbol of the source, ignoring trailing line breaks
   */
  public static SjqlPosition lastSymbol(String src) {
    src = src.replaceAll("\n+$", "");
    int ln = 1 + StringUtils.countMatches(src, "\n");
    int col = Math.max(1, src.length() - (src.lastIndexOf("\n") + 1));
    return new SjqlPosition(src.length() - 1, ln, col);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SjqlPosition position = (SjqlPosition) o;

    if (myCol != position.myCol) return false;
    if (idx != position.idx) return false;
    if (myLine != position.myLine) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = idx;
    result = 31 * result + myLine;
    result = 31 * result + myCol;
    return result;
  }

  @Override
  public String toString() {
    return "[" + idx + "] line " + myLine + " col " + myCol;
  }
}
