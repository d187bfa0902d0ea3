/*
 * Tracks, for each row id, the list of generations that touched the row, a signed inserter
 * attachment value, and the set of rows adjusted by the latest update. The package-private update
 * merges new data in, and clear empties all three stores. The copy constructor builds new
 * containers filled from the original's, so a copy can be changed without changing the original.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.LongIntMap;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.WritableLongIntMap;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongIntHppcOpenHashMap;

import javax.annotation.concurrent.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe
public class ForestGenerationMeta {
  private final ProvenanceMap myProvenances;
  private final WritableLongIntMap myInserterAttachments;
  private final WritableLongSet myAdjustedRows;

  ForestGenerationMeta() {
    myProvenances = new ProvenanceMap();
    myInserterAttachments = new LongIntHppcOpenHashMap();
    myAdjustedRows = new LongOpenHashSet();
  }

  ForestGenerationMeta(ForestGenerationMeta original) {
    myProvenances = new ProvenanceMap(original.myProvenances);
    // Sized for the original's entry count before all of its entries are copied in.
    myInserterAttachments = LongIntHppcOpenHashMap.createForAdd(original.myInserterAttachments.size());
    myInserterAttachments.putAll(original.myInserterAttachments);
    myAdjustedRows = LongOpenHashSet.createFrom(original.myAdjustedRows);
  }

  /**
   * treat return value as immutable
   *
   * @return list of generations which touched the forest leading to this row
   */
  @NotNull
  public LongList getProvenance(long rowId) {
    return myProvenances.getProvenance(rowId);
  }

  LongIntMap getInserterAttachments() {
    return myInserterAttachments;
  }

  /**
   * @return positive for an attached inserter row, negative for a detached one, 0 for a row that is no inserter
   */
  public int getInserterAttachment(long rowId) {
    return myInserterAttachments.get(rowId);
  }

  /**
   * Returns the live set, so its contents change on the next update or clear.
   */
  @NotNull
  public LongSet getAdjustedRows() {
    return myAdjustedRows;
  }

  void update(@NotNull ProvenanceMap provenances, @Nullable LongIntMap inserterAttachments, @NotNull LongSet adjustedRows) {
    // Provenances and attachments are merged, with entries for a row already present being
    // overwritten; a null attachment map leaves the existing attachments as they are.
    myProvenances.update(provenances);
    if (inserterAttachments != null)
      myInserterAttachments.putAll(inserterAttachments);
    // Adjusted rows are replaced, not merged: after an update the set holds only the rows passed
    // in that call.
    myAdjustedRows.clear();
    myAdjustedRows.addAll(adjustedRows);
  }

  void clear() {
    myProvenances.clear();
    myInserterAttachments.clear();
    myAdjustedRows.clear();
  }
}
