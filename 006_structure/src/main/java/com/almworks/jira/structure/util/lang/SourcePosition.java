/*
 * Holds a position in source text as character index, line and column, and converts between these
 * forms. Positions are mutable: a reader advances the index with advanceIndex and the line and
 * column with proceed, and toUserFriendlyForm rewrites the object in place for display.
 */
package com.almworks.jira.structure.util.lang;

import org.apache.commons.lang3.StringUtils;

public class SourcePosition {
  private int myIndex;
  private int myLine;
  private int myCol;

  public SourcePosition(int index, int line, int col) {
    myIndex = index;
    myLine = line;
    myCol = col;
  }

  /**
   * Returns starting position of a source. Line: 1; Col: 0.
   */
  public static SourcePosition start() {
    // Index -1 places the position before the first character, so the first read lands on index 0.
    return new SourcePosition(-1, 1, 0);
  }

  /**
   * Position of the character at the given index in the input.
   */
  public static SourcePosition ofIndex(int index, String input) {
    int row = 1, col = 0;
    for (int i = -1, skipped = 0; i < index; ) {
      int j = input.indexOf('\n', i + 1);
      if (j < 0 || j > index) {
        col = index - skipped;
        break;
      }
      row++;
      skipped = j + 1;
      i = j;
    }
    return new SourcePosition(index, row, col);
  }

  /**
   * @param lineNumber  row number on which certain error occurred. Lines accounting starts from 1.
   * @param columnNumber index of a erroneous symbol on the given line. Accounting starts from 1.
   * @return position which refers to the corresponding symbol in the input string
   */
  public static SourcePosition ofPosition(int lineNumber, int columnNumber, String input) {
    // Skips lineNumber-1 line breaks; if the text has fewer lines, the end of the input is
    // returned on the last line reached.
    if (lineNumber <= 0 || columnNumber <= 0)
      return start();

    int skipped = -1;
    for (int j = 1; j < lineNumber; ++j) {
      int index = input.indexOf('\n', skipped + 1);
      if (index < 0)
        return new SourcePosition(input.length(), j, input.length() - skipped);
      skipped = index;
    }

    int nextLineBreak = input.indexOf('\n', skipped + 1);
    int maxIndex = nextLineBreak < 0 ? input.length() : Math.min(nextLineBreak, input.length());

    int index = Math.min(skipped + columnNumber, maxIndex);
    return new SourcePosition(index, lineNumber, index - skipped);
  }

  public SourcePosition(SourcePosition that) {
    this(that.index(), that.getLine(), that.getCol());
  }

  void advanceIndex() {
    myIndex++;
  }

  /**
   * A carriage return leaves the column unchanged, so a CRLF ending counts as one break.
   */
  void proceed(char c) {
    if (c == '\n') {
      myLine++;
      myCol = 0;
    } else if (c == '\r') {
      // ignore
    } else {
      myCol++;
    }
  }

  public int index() {
    return myIndex;
  }

  public int getLine() {
    return myLine;
  }

  public int getCol() {
    return myCol;
  }

  /**
   * An index past the end moves to the last character, with the column reduced by the same amount;
   * then a column of 0, meaning the position sits on a line break, steps back to the last
   * character of the previous line, repeating over consecutive breaks.
   */
  public SourcePosition toUserFriendlyForm(String source) {
    if (myIndex >= source.length()) {
      int newIdx = source.length() - 1;
      myCol -= myIndex - newIdx;
      myIndex = newIdx;
    }
    while (myCol == 0 && myIndex >= 0) {
      assert source.charAt(myIndex) == '\n';
      --myIndex;
      myCol = myIndex - source.substring(0, myIndex + 1).lastIndexOf((int) '\n');
      --myLine;
    }
    if (myCol == 0)
      myCol = 1;
    if (myIndex < 0)
      myIndex = 0;
    return this;
  }

  public static SourcePosition lastSymbol(String src) {
    src = src.replaceAll("\n+$", "");
    int ln = 1 + StringUtils.countMatches(src, "\n");
    int col = Math.max(1, src.length() - (src.lastIndexOf("\n") + 1));
    return new SourcePosition(src.length() - 1, ln, col);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    SourcePosition position = (SourcePosition) o;

    if (myCol != position.myCol) return false;
    if (myIndex != position.myIndex) return false;
    if (myLine != position.myLine) return false;

    return true;
  }

  public int hashCode() {
    int result = myIndex;
    result = 31 * result + myLine;
    result = 31 * result + myCol;
    return result;
  }

  public String toString() {
    return "[" + myIndex + "] line " + myLine + " col " + myCol;
  }
}
