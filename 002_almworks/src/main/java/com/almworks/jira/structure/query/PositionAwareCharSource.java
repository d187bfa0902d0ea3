package com.almworks.jira.structure.query;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.jetbrains.annotations.NotNull;

/**
 * Stateful character iterator supporting arbitrary skipping and row/col positions.
 */
public class PositionAwareCharSource {
  public static final Predicate<Character> SKIP_NOTHING = Predicates.alwaysFalse();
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
   * Moves to the next char that isSkip rejects and returns it, or null once the source is
   * exhausted. Skipped chars still update line and column.
   */
  public Character nextChar(Predicate<? super Character> isSkip) {
    int sourceLen = mySource.length();
    // Once idx reaches the end it stays there, so repeated calls return null and do not advance
    // the position.
    if (myPos.idx < sourceLen) {
      myPos.idx++;
      while (myPos.idx < sourceLen) {
        char c = mySource.charAt(myPos.idx);
        myPos.proceed(c);
        if (!isSkip.apply(c)) {
          break;
        }
        myPos.idx++;
      }
      if (myPos.idx == sourceLen) {
        // Moving past the last char counts as one more column step, because a zero char is neither
        // '\n' nor '\r'.
        myPos.proceed((char) 0);
      }
    }
    if (myPos.idx >= sourceLen) {
      return null;
    }
    return mySource.charAt(myPos.idx);
  }

  /**
   * Advance position while chars match isSkip. Returns <b>true</b> if position has advanced
   */
  public boolean skip(Predicate<? super Character> isSkip) {
    boolean posChanged = false;
    int sourceLen = mySource.length();
    // Looks at the char after the current one, so the current char itself is never tested.
    while (myPos.idx + 1 < sourceLen) {
      char c = mySource.charAt(myPos.idx + 1);
      if (!isSkip.apply(c)) {
        break;
      }
      myPos.idx++;
      myPos.proceed(c);
      posChanged = true;
    }
    // Skipping up to the final char also steps past the end, so a following lookAhead or nextChar
    // finds nothing.
    if (posChanged && myPos.idx + 1 == sourceLen) {
      myPos.idx++;
      myPos.proceed((char) 0);
    }
    return posChanged;
  }

  /**
   * Returns next char if exists. This method does not change current position
   */
  public Character lookAhead() {
    return myPos.idx + 1 < mySource.length() ? mySource.charAt(myPos.idx + 1) : null;
  }

  public void setPosition(@NotNull SjqlPosition pos) {
    myPos = pos;
  }

  @NotNull
  public SjqlPosition getPosition() {
    // Returns a copy, since SjqlPosition is mutable and the source keeps changing its own position
    // in place.
    return new SjqlPosition(myPos);
  }

  public int getIdx() {
    return myPos.getIdx();
  }

  @NotNull
  public SjqlPosition getUserFriendlyPosition() {
    // Converts a copy so the live position is left untouched.
    return new SjqlPosition(myPos).toUserFriendlyForm(mySource);
  }

  public String getRegion(@NotNull SjqlPosition savedPos, int startOffset, int endOffset) {
    // Both bounds are clamped to the source length; defaults of 1 and 1 cover from after the saved
    // char through the current char.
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
   * Converts a line and column counted from the {@code startIdx} index of the source
   * into an index in the whole source.<br>
   * It is assumed that {@code ln} and {@code col} are indexed from 1. <br>
   */
  public int offsetToIdx(int startIdx, int ln, int col) {
    if (startIdx == mySource.length()) {
      return startIdx;
    }
    // Because sub starts at -1, the final idx + col lands one past the index: startIdx 0, ln 1,
    // col 1 gives 1.
    PositionAwareCharSource sub = new PositionAwareCharSource(mySource.substring(startIdx));
    for (; ln > 1; ln--) {
      // Each call stops on the next '\n', so ln - 1 calls leave sub on the newline that ends line
      // ln - 1.
      sub.nextChar(Predicates.not(Predicates.equalTo('\n')));
    }
    return startIdx + sub.myPos.idx + col;
  }

  @Override
  public String toString() {
    return "{" + mySource + "} " + myPos;
  }
}
