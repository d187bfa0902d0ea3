/*
 * Walks a query string one character at a time, while an SjqlPosition keeps the index and whatever
 * its proceed method records for each character passed. The index points at the current character,
 * so lookAhead and skip inspect idx + 1, and nextChar first steps past the current character.
 * Reaching the end sets the index to the source length and calls proceed('\0'); after that,
 * nextChar and lookAhead return null.
 */
package com.almworks.jira.structure.jql;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.jetbrains.annotations.NotNull;

public class PositionAwareCharSource {
  private final String mySource;
  private SjqlPosition myPos;

  public PositionAwareCharSource(String source) {
    this(source, SjqlPosition.start());
  }

  PositionAwareCharSource(String source, SjqlPosition pos) {
    mySource = source;
    myPos = pos;
  }

  /**
   * Every examined character goes through proceed, including the one that is returned, so the
   * position lands on that character.
   */
  public Character nextChar(Predicate<? super Character> isSkip) {
    int sourceLen = mySource.length();
    // safe-advance
    if (myPos.idx < sourceLen) {
      myPos.idx++;
      while (myPos.idx < sourceLen) {
        char c = mySource.charAt(myPos.idx);
        myPos.proceed(c);
        if (isSkip.apply(c)) {
          myPos.idx++;
        } else {
          break;
        }
      }
      if (myPos.idx == sourceLen)
        myPos.proceed('\0');
    }
    // get character, safe-loop
    if (myPos.idx >= sourceLen)
      return null;
    return mySource.charAt(myPos.idx);
  }

  public boolean skip(Predicate<? super Character> isSkip) {
    boolean posChanged = false;
    int sourceLen = mySource.length();
    // Example: on "ab  " with idx 1 and a whitespace predicate, idx moves to 2 and then 3. Because
    // the skip reached the last character, idx is then set to 4 with proceed('\0'), and true is
    // returned.
    while (myPos.idx + 1 < sourceLen) {
      char c = mySource.charAt(myPos.idx + 1);
      if (!isSkip.apply(c))
        break;
      myPos.idx++;
      myPos.proceed(c);
      posChanged = true;
    }
    if (posChanged && myPos.idx + 1 == sourceLen) {
      myPos.idx++;
      myPos.proceed('\0');
    }
    return posChanged;
  }

  public Character lookAhead() {
    return myPos.idx + 1 < mySource.length() ? mySource.charAt(myPos.idx + 1) : null;
  }

  public void setPosition(@NotNull SjqlPosition pos) {
    // Keeps the given object itself, so later advancing changes the caller's SjqlPosition;
    // getPosition hands out a new object instead.
    myPos = pos;
  }

  @NotNull
  public SjqlPosition getPosition() {
    return new SjqlPosition(myPos);
  }

  public int getIdx() {
    return myPos.getIdx();
  }

  @NotNull
  public SjqlPosition getUserFriendlyPosition() {
    return new SjqlPosition(myPos).toUserFriendlyForm(mySource);
  }

  // region from savedPos + startOffset to the current position + endOffset, clamped to the source length
  public String getRegion(@NotNull SjqlPosition savedPos, int startOffset, int endOffset) {
    // Only the upper end is clamped. With the default offsets 1 and 1, a savedPos idx of 2 and a
    // current idx of 5 give substring(3, 6): the characters after the saved one, up to and
    // including the current one.
    int start = Math.min(mySource.length(), savedPos.idx + startOffset);
    int end = Math.min(mySource.length(), myPos.idx + endOffset);
    return mySource.substring(start, end);
  }

  public String getRegion(@NotNull SjqlPosition savedPos) {
    return getRegion(savedPos, 1, 1);
  }

  public String getSource() {
    return mySource;
  }

  /**
   * Converts a line and column counted from startIdx into an absolute index. Each line after the
   * first is passed by skipping to the next newline, and col is added to the index reached.
   */
  public int offsetToIdx(int startIdx, int ln, int col) {
    if (startIdx == mySource.length())
      return startIdx;
    PositionAwareCharSource s = new PositionAwareCharSource(mySource.substring(startIdx));
    while (ln > 1) {
      s.nextChar(Predicates.not(Predicates.equalTo('\n')));
      ln--;
    }
    return startIdx + s.myPos.idx + col;
  }

  @Override
  public String toString() {
    return "{" + mySource + "} " + myPos;
  }
}
