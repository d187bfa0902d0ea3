package com.almworks.jira.structure.api.generator.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.row.StructureRow;
import com.atlassian.jira.util.lang.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Helpers for generators that use attribute values.
 */
public class GenerationUtil {
  private GenerationUtil() {}

  /**
   * Loads the values of the attribute for the rows of the forest generated so far, and gives a
   * checker that reports an update when the value of any row recorded in it changes afterwards.
   */
  @NotNull
  public static Pair<RowValues, RecordingAttributeUpdateChecker> getValuesFromSubjectForest(
    @NotNull StructureGenerator.GenerationContext context, @NotNull AttributeSpec<?> spec, @NotNull LongList rows,
    @NotNull StructureAttributeService attributeService)
  {
    // Same as the list version with one spec.
    return getValuesFromSubjectForest(context, Collections.singletonList(spec), rows, attributeService);
  }

  /**
   * As above, for several attributes: an update is reported when any of them changes for a recorded row.
   */
  @NotNull
  public static Pair<RowValues, RecordingAttributeUpdateChecker> getValuesFromSubjectForest(
    @NotNull StructureGenerator.GenerationContext context, @NotNull List<? extends AttributeSpec<?>> specs,
    @NotNull LongList rows, @NotNull StructureAttributeService attributeService)
  {
    // Values are read from the forest generated so far; the checker rereads this same forest
    // later.
    ItemForest forest = context.previewForest();
    RowValues values = attributeService.getAttributeValues(forest, rows, specs);
    // No row is recorded yet, so the checker reports no update until record() is called.
    return Pair.nicePairOf(values, new ValueChecker(attributeService, forest, specs, values));
  }

  private static class ValueChecker implements RecordingAttributeUpdateChecker {
    private final StructureAttributeService myAttributeService;
    private final ItemForest myForest;
    private final List<? extends AttributeSpec<?>> mySpecs;
    private final RowValues myValues;
    /**
     * Row id to its values at load time, one per spec in mySpecs order.
     */
    private final Map<Long, Object> myRecorded = new LinkedHashMap<>();

    ValueChecker(StructureAttributeService attributeService, ItemForest forest, List<? extends AttributeSpec<?>> specs, RowValues values) {
      myAttributeService = attributeService;
      myForest = forest;
      mySpecs = specs;
      myValues = values;
    }

    @Override
    public synchronized void record(@NotNull StructureRow row) {
      long rowId = row.getRowId();
      // Only the first record keeps the load-time values; recording the same row again does not
      // overwrite them.
      if (!myRecorded.containsKey(rowId)) myRecorded.put(rowId, valuesOf(myValues, rowId));
    }

    @Override
    public boolean hasUpdate() {
      Map<Long, Object> recorded;
      // Copies under the lock so the slow reload below runs without holding it, and record() can
      // go on meanwhile.
      synchronized (this) {
        if (myRecorded.isEmpty()) return false;
        recorded = new LinkedHashMap<>(myRecorded);
      }
      // Rereads only the recorded rows, from the same forest object.
      RowValues now = myAttributeService.getAttributeValues(myForest, LongArray.create(recorded.keySet()), mySpecs);
      for (Map.Entry<Long, Object> e : recorded.entrySet()) {
        // Lists compare element by element with equals, so nulls match: [5, null] against [5,
        // null] is no update, against [6, null] it is.
        if (!Objects.equals(e.getValue(), valuesOf(now, e.getKey()))) return true;
      }
      return false;
    }

    /**
     * Values in mySpecs order, so lists from load time and from now compare position by position.
     */
    private List<Object> valuesOf(RowValues values, long rowId) {
      List<Object> result = new ArrayList<>(mySpecs.size());
      for (AttributeSpec<?> spec : mySpecs) result.add(values.get(rowId, spec));
      return result;
    }
  }
}
