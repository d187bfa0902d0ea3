package com.almworks.jira.structure.api.effectbatch;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.pull.DataVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The effects of one user action on a forest, kept so that the action can be undone and redone:
 * the forest and its version, the rows moved, the rows to put back each way, and the effect
 * pairs. The state and time change as the batch is undone and redone.
 */
public class EffectBatch {
  @NotNull
  public final ForestSpec spec;
  @NotNull
  public final DataVersion version;
  @NotNull
  public final LongList movedRows;
  @Nullable
  public final RowsToReplace redoReplace;
  @Nullable
  public final RowsToReplace undoReplace;
  @NotNull
  public final List<EffectPair> effects;
  /**
   * Volatile so that a state change made on one thread is seen by threads that read the batch
   * later.
   */
  @NotNull
  public volatile EffectState state = EffectState.APPLIED;
  /**
   * Time of the last change of state, as {@link System#nanoTime()}.
   */
  public volatile long timestamp = System.nanoTime();
  @Nullable
  private final String myUserKey;

  public EffectBatch(@NotNull ForestSpec spec, @NotNull DataVersion version, @Nullable LongIterable movedRows,
    @Nullable RowsToReplace redoReplace, @Nullable RowsToReplace undoReplace, @Nullable List<EffectPair> effects)
  {
    this.spec = spec;
    this.version = version;
    // Copied, so later changes to the caller's rows do not alter the batch; null gives the shared
    // empty list.
    this.movedRows = movedRows == null ? LongList.EMPTY : LongArray.copy(movedRows);
    this.redoReplace = redoReplace;
    this.undoReplace = undoReplace;
    // Copied and read-only for the same reason; null gives an empty list.
    this.effects = effects == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(effects));
    // Taken from the calling thread, so the batch must be created while the acting user is
    // current.
    myUserKey = StructureAuth.getUserKey();
  }

  /**
   * @return the user who made the action; only that user may undo it
   */
  @Nullable
  public String getUserKey() {
    return myUserKey;
  }

  /**
   * Comparable only with other nanoTime values in the same JVM, not with wall-clock time.
   */
  public long getTimestamp() {
    return timestamp;
  }
}
