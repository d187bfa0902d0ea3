package com.almworks.jira.structure.util.lang;

import org.jetbrains.annotations.NotNull;

/**
 * A saved position of a char source; a rule that fails after consuming input restores it, so that
 * other rules can try from the same point.
 */
public class PositionBackup {
  @NotNull
  private final PositionAwareCharSource mySource;
  @NotNull
  private final SourcePosition myPosition;

  /**
   * The position is kept as given, not copied, so changing this object afterwards changes where
   * restorePosition goes back to.
   */
  public PositionBackup(@NotNull PositionAwareCharSource source, @NotNull SourcePosition position) {
    mySource = source;
    myPosition = position;
  }

  public void restorePosition() {
    // The source keeps changing its position in place, so it gets a copy.
    mySource.setPosition(new SourcePosition(myPosition));
  }

  @NotNull
  public SourcePosition getPosition() {
    // The stored object itself: a caller that changes it also changes later restores.
    return myPosition;
  }
}
