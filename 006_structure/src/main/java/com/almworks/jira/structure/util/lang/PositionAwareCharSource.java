package com.almworks.jira.structure.util.lang;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;

import org.jetbrains.annotations.NotNull;

/**
 * Stateful character iterator supporting arbitrary skipping and row/col positions.
 */
public class PositionAwareCharSource {
  /**
   * With this predicate nothing is skipped, so nextChar returns the char right after the current
   * one.
   */
  public static final Predicate<Character> SKIP_NOTHING = Predicates.alwaysFalse();
  private final String mySource;
  /**
   * The current index starts at -1, before the first char, and can move up to the source length.
   */
  private SourcePosition myPos;

  public PositionAwareCharSource(String source) {
    this(source, SourcePosition.start());
  }

  /**
   * The given position is held as it is, not copied, unlike setPosition.
   */
  PositionAwareCharSource(String source, SourcePosition pos) {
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
    if (myPos.index() < sourceLen) {
      // The index always moves at least one step, so the current char is never returned again. On
      // an empty source, the first call already returns null.
      myPos.advanceIndex();
      while (myPos.index() < sourceLen) {
        char c = mySource.charAt(myPos.index());
        myPos.proceed(c);
        if (!isSkip.apply(c)) {
          break;
        }
        myPos.advanceIndex();
      }
      if (myPos.index() == sourceLen) {
        // Moving past the last char counts as one more column step, because a zero char is neither
        // '\n' nor '\r'.
        myPos.proceed((char) 0);
      }
    }
    if (myPos.index() >= sourceLen) {
      return null;
    }
    return mySource.charAt(myPos.index());
  }

  /**
   * Advance position while chars match isSkip. Returns <b>true</b> if position has advanced
   */
  public boolean skip(Predicate<? super Character> isSkip) {
    boolean posChanged = false;
    int sourceLen = mySource.length();
    // Looks at the char after the current one, so the current char itself is never tested.
    while (myPos.index() + 1 < sourceLen) {
      char c = mySource.charAt(myPos.index() + 1);
      if (!isSkip.apply(c)) {
        break;
      }
      myPos.advanceIndex();
      myPos.proceed(c);
      posChanged = true;
    }
    // Skipping up to the final char also steps past the end, so a following lookAhead or nextChar
    // finds nothing.
    if (posChanged && myPos.index() + 1 == sourceLen) {
      myPos.advanceIndex();
      myPos.proceed((char) 0);
    }
    return posChanged;
  }

  /**
   * Returns next char if exists. This method does not change current position
   */
  public Character lookAhead() {
    // Returns null on the last char and past the end.
    return myPos.index() + 1 < mySource.length() ? mySource.charAt(myPos.index() + 1) : null;
  }

  public void setPosition(@NotNull SourcePosition pos) {
    // A copy is kept so later changes to the caller's position do not move this source.
    myPos = new SourcePosition(pos);
  }

  @NotNull
  public SourcePosition getPosition() {
    // Returns a copy, since SourcePosition is mutable and the source keeps changing its own position
    // in place.
    return new SourcePosition(myPos);
  }

  public int getIdx() {
    // This is -1 before the first nextChar.
    return myPos.index();
  }

  @NotNull
  public SourcePosition getUserFriendlyPosition() {
    // Converts a copy so the live position is left untouched.
    return new SourcePosition(myPos).toUserFriendlyForm(mySource);
  }

  public String getRegion(@NotNull SourcePosition savedPos, int startOffset, int endOffset) {
    // Both bounds are clamped to the source length; defaults of 1 and 1 cover from after the saved
    // char through the current char.
    int start = Math.min(mySource.length(), savedPos.index() + startOffset);
    // With saved index 2, current index 5 and the default offsets, this gives substring(3, 6), the
    // chars at 3 through 5. savedPos must not lie after the current position, or substring throws.
    int end = Math.min(mySource.length(), myPos.index() + endOffset);
    return mySource.substring(start, end);
  }

  public String getRegion(@NotNull SourcePosition savedPos) {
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
    // At the very end there is nothing left to count, so ln and col are ignored.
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
    // For "ab\ncd" with startIdx 0, ln 2 and col 1, one nextChar stops on the '\n' at index 2,
    // giving 0 + 2 + 1 = 3, the 'c'. If there are fewer lines than ln, sub stays at its end.
    return startIdx + sub.myPos.index() + col;
  }

  @Override
  public String toString() {
    // The position is shown after the source in braces; this is meant only for debugging output.
    return "{" + mySource + "} " + myPos;
  }
}
