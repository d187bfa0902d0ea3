/*
 * Turns one memo history record into a list of per-field change entries. formatChanges flattens
 * the old and new items into field maps through MemoUtil.getExtendedFieldMap, takes the union of
 * their keys and asks createChangeMap for each key; fields whose old and new values are equal drop
 * out. Each remaining entry is a map of named suppliers, and the caller's conversion decides which
 * of them to call. The from and to values are parsed by tryParseFieldValue and getFieldValue,
 * using the field manager and the two contexts given at construction.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.google.common.collect.ImmutableMap;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class MemoHistoryChangesFormatter {
  private final StructureFieldManager myStructureFieldManager;
  /**
   * Opaque object passed only to LoaderCacheAccessor.considerItemCaching, and only for item-based
   * field values.
   */
  private final Object myCachingContext;
  /**
   * Context used to turn a deserialized field value into its extended form.
   */
  private final StructureFieldValueContext myExtendedValueContext;

  public MemoHistoryChangesFormatter(
      StructureFieldManager structureFieldManager,
      Object cachingContext,
      StructureFieldValueContext extendedValueContext) {
    myStructureFieldManager = structureFieldManager;
    myCachingContext = cachingContext;
    myExtendedValueContext = extendedValueContext;
  }

  /**
   * Returns one converted entry per changed field, in HashSet iteration order, so the order is
   * unspecified. A record with a null id makes requireNonNull throw before any field is read.
   */
  public <T> List<T> formatChanges(
      @NotNull GenericItemHistoryRecord record,
      @NotNull Function<Map<String, Supplier<Object>>, T> conversion) {
    ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
    Map<String, Object> newFieldValues = MemoUtil.getExtendedFieldMap(record.getNewItem());
    Map<String, Object> oldFieldValues = MemoUtil.getExtendedFieldMap(record.getOldItem());
    // The union of keys means a field present on only one side is still compared, against null on
    // the other side; with no old item every new field counts as added.
    Set<String> keys = new HashSet<>(newFieldValues.keySet());
    keys.addAll(oldFieldValues.keySet());
    return keys.stream()
        .map(key -> createChangeMap(key, newFieldValues.get(key), oldFieldValues.get(key), recordId))
        .filter(Objects::nonNull)
        .map(conversion)
        .collect(Collectors.toList());
  }

  @SuppressWarnings("Guava")
  private Map<String, Supplier<Object>> createChangeMap(
      String fieldId, Object newValue, Object oldValue, ItemIdentity recordId) {
    // Equal values, including null on both sides, give null, which the filter in formatChanges
    // removes.
    if (Objects.equals(newValue, oldValue)) return null;

    // The text entries return the raw stored values directly, while field, from and to compute
    // theirs through lambdas wrapped in StrongLazyReference.
    return ImmutableMap.<String, Supplier<Object>>builder()
        .put("field", StrongLazyReference.create(() -> ExprExecutorUtil.normalizeName(fieldId)))
        .put("fromtext", () -> oldValue)
        .put("totext", () -> newValue)
        .put("from", StrongLazyReference.create(() -> tryParseFieldValue(fieldId, oldValue)))
        .put("to", StrongLazyReference.create(() -> tryParseFieldValue(fieldId, newValue)))
        .put("changegroup", () -> recordId)
        .build();
  }

  private Object tryParseFieldValue(String fieldId, Object value) {
    // Summary and description are stored as the item's name and description, not as typed fields,
    // so they stay raw; unknown field ids also fall back to the raw value.
    if ("summary".equals(fieldId) || "description".equals(fieldId)) return value;
    StructureField<?> field = myStructureFieldManager.getStructureField(fieldId);
    if (field == null) return value;
    // Stored values are expected to be strings; any other object reaches deserializeValue as null.
    String stringValue = value instanceof String ? (String) value : null;
    return getFieldValue(stringValue, field);
  }

  private <T> Object getFieldValue(String stringValue, StructureField<T> field) {
    T value = field.getType().deserializeValue(stringValue);
    Object extendedValue = field.getType().getExtendedValue(value, myExtendedValueContext);
    // Only item-based field types register the raw and extended value with the caching context.
    if (field.getType().isItemBasedFieldType()) {
      LoaderCacheAccessor.considerItemCaching(value, extendedValue, myCachingContext);
    }
    return extendedValue;
  }
}
