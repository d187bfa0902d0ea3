/*
 * Carries optional inputs for a generation run: a set of row ids that may be reused, shrunk as
 * rows are marked used, and a list collecting extra Effects. Either may be null, which turns the
 * matching methods into no-ops; NONE has both null.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.WritableLongSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GenerationParameters {
  public static final GenerationParameters NONE = new GenerationParameters(null, null);

  private final WritableLongSet myRowsToReuse;
  private final List<Effects> myExtraEffects;

  public GenerationParameters(WritableLongSet rowsToReuse, List<Effects> extraEffects) {
    myRowsToReuse = rowsToReuse;
    myExtraEffects = extraEffects;
  }

  public boolean shouldReuseRow(long rowId) {
    return myRowsToReuse != null && myRowsToReuse.contains(rowId);
  }

  public void markRowUsed(long rowId) {
    if (myRowsToReuse != null) {
      myRowsToReuse.remove(rowId);
    }
  }

  public void addExtraEffects(@NotNull Effects effects) {
    if (myExtraEffects != null) {
      myExtraEffects.add(effects);
    }
  }
}
