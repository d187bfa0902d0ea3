package com.almworks.jira.structure.util.lang;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a position in language source expressed in various terms
 */
public class SourcePosition {
  private int myIndex; // 0-based
  private int myLine; // 1-based
  private int myCol;

  public SourcePosition(int index, int line, int col) {
    myIndex = index;
    myLine = line;
    myCol = col;
  }

  // given index is 0-based
  public static SourcePosition ofIndex(int index, String st) {
    int line = 1;
    int col = 0;
    int nlString = 0;
    int nl;
    // Walks newline by newline until the next one lies past index; each newline passed bumps the
    // line and moves the line start. Example: "ab\ncd", index 4 gives line 2, col 1 (0-based col
    // within the line).
    for (int prev = -1; prev < index; prev = nl) {
      nl = st.indexOf('\n', prev + 1);
      // A newline exactly at index counts as the end of the current line, so the position of a
      // '\n' itself has col equal to that line's length.
      if (nl < 0 || nl > index) {
        col = index - nlString;
        break;
      } else {
        line++;
        nlString = nl + 1;
      }
    }
    return new SourcePosition(index, line, col);
  }

  // returns position from line and column numbers, both counted starting with 1
  public static SourcePosition ofPosition(int line, int col, String st) {
    if (line <= 0 || col <= 0) {
      return start();
    }

    int index = -1;

    // find index of line
    for (int i = 1; i < line; i++) {
      // prevIndex is the start of line i; when the text ends early, the result is clamped to the
      // end of the last line reached.
      int prevIndex = index + 1;
      index = st.indexOf('\n', index + 1);
      if (index < 0) {
        // last line -- can't get further
        return new SourcePosition (st.length(), i, st.length() - prevIndex+1);
      }
    }

    int lineBreak = st.indexOf('\n', index + 1);
    int lineEndIndex = lineBreak < 0 ? st.length() : Math.min(lineBreak, st.length());

    // Clamps the column so the index never runs past the end of the requested line; the returned
    // col is therefore 1-based, unlike ofIndex.
    int finalIndex = Math.min(index + col, lineEndIndex);
    return new SourcePosition(finalIndex, line, finalIndex - index);
  }

  /**
   * @return position in the very beginning
   */
  public static SourcePosition start() {
    // Index -1 means before the first character; toUserFriendlyForm later turns it into 0.
    return new SourcePosition(-1, 1, 0);
  }

  public SourcePosition(SourcePosition that) {
    this(that.index(), that.getLine(), that.getCol());
  }

  void advanceIndex() {
    myIndex++;
  }

  void proceed(char c) {
    // todo : process new line sequences across chunks of loaded data
    if (c == '\n') {
      myLine++;
      myCol = 0;
    } else if (c == '\r') {
      // nothing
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
   * Mutates this instance and returns it, rather than making a copy.
   */
  public SourcePosition toUserFriendlyForm(String source) { // TODO make this less hackish
    // either index became larger than string length or we are at col zero
    if (myIndex >= source.length()) {
      int newIdx = source.length() - 1;
      myCol -= myIndex - newIdx;
      myIndex = newIdx;
    }
    // Col 0 means the position sits on a line break, so it steps back onto the last character of
    // the previous line, repeating across consecutive blank lines.
    while (myCol == 0 && myIndex >= 0) {
      assert source.charAt(myIndex) == '\n';
      myIndex--;
      // Column counts from the character after the preceding newline; -1 when none, so on the
      // first line col = index + 1.
      int nextNewline = source.substring(0, myIndex + 1).lastIndexOf('\n');
      myCol = myIndex - nextNewline;
      myLine--;
    }

    // make in 1-based
    if (myCol == 0)
      myCol = 1;
    if (myIndex < 0)
      myIndex = 0;

    return this;
  }

  /**
   * Returns a 1-based line and column for the last non-newline character. Example: "ab\ncd\n\n"
   * becomes "ab\ncd", giving index 4, line 2, col 2.
   */
  public static SourcePosition lastSymbol(String src) {
    // discard all trailing '\n' unoinformative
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
    return "[" + myIndex + "] line " + myLine + " col "+ myCol;
  }
}
