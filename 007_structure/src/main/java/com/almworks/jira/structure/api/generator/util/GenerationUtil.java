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

import java.util.Collections;
import java.util.LinkedHashMap;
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
    ItemForest forest = context.previewForest();
    RowValues values = attributeService.getAttributeValues(forest, rows, Collections.singleton(spec));
    return Pair.nicePairOf(values, new ValueChecker(attributeService, forest, spec, values));
  }

  private static class ValueChecker implements RecordingAttributeUpdateChecker {
    private final StructureAttributeService myAttributeService;
    private final ItemForest myForest;
    private final AttributeSpec<?> mySpec;
    private final RowValues myValues;
    private final Map<Long, Object> myRecorded = new LinkedHashMap<>();

    ValueChecker(StructureAttributeService attributeService, ItemForest forest, AttributeSpec<?> spec, RowValues values) {
      myAttributeService = attributeService;
      myForest = forest;
      mySpec = spec;
      myValues = values;
    }

    @Override
    public synchronized void record(@NotNull StructureRow row) {
      long rowId = row.getRowId();
      if (!myRecorded.containsKey(rowId)) myRecorded.put(rowId, myValues.get(rowId, mySpec));
    }

    @Override
    public boolean hasUpdate() {
      Map<Long, Object> recorded;
      synchronized (this) {
        if (myRecorded.isEmpty()) return false;
        recorded = new LinkedHashMap<>(myRecorded);
      }
      RowValues now = myAttributeService.getAttributeValues(myForest, LongArray.create(recorded.keySet()),
        Collections.singleton(mySpec));
      for (Map.Entry<Long, Object> e : recorded.entrySet()) {
        if (!Objects.equals(e.getValue(), now.get(e.getKey(), mySpec))) return true;
      }
      return false;
    }
  }
}
