/*
 * Turns one generic item history record into a list of per-field change entries. formatChanges
 * takes the union of field ids from the old and new items' extended field maps and drops fields
 * whose values are equal. It builds a map of named suppliers for each changed field and passes
 * that map through the caller's conversion. Field names and parsed old/new values come from the
 * structure field manager, using the caching and value contexts given at construction.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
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

public class GenericItemHistoryChangesFormatter {
  private final StructureFieldManager myStructureFieldManager;
  private final Object myCachingContext;
  private final StructureFieldValueContext myExtendedValueContext;

  public GenericItemHistoryChangesFormatter(
      StructureFieldManager structureFieldManager,
      Object cachingContext,
      StructureFieldValueContext extendedValueContext) {
    myStructureFieldManager = structureFieldManager;
    myCachingContext = cachingContext;
    myExtendedValueContext = extendedValueContext;
  }

  /**
   * Throws NullPointerException when the record has no id, since every entry carries that id as
   * its change group. The result order follows HashSet iteration over field ids and is not
   * defined.
   */
  public <T> List<T> formatChanges(
      @NotNull GenericItemHistoryRecord record,
      @NotNull Function<Map<String, Supplier<Object>>, T> conversion) {

    ItemIdentity recordId =
        CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));

    Map<String, Object> newFieldValues =
        GenericItemFieldsUtil.getExtendedFieldMap(record.getNewItem());
    Map<String, Object> oldFieldValues =
        GenericItemFieldsUtil.getExtendedFieldMap(record.getOldItem());

    // The union covers fields added or removed between versions; a field present on one side only
    // is compared against null.
    Set<String> keys = new HashSet<>(newFieldValues.keySet());
    keys.addAll(oldFieldValues.keySet());

    return keys.stream()
        .map(key -> createChangeMap(key, newFieldValues.get(key), oldFieldValues.get(key), recordId))
        .filter(Objects::nonNull)
        .map(conversion)
        .collect(Collectors.toList());
  }

  /**
   * Returns null for an unchanged field, including when both values are null; formatChanges
   * filters those out before conversion.
   */
  private Map<String, Supplier<Object>> createChangeMap(
      String fieldId, Object newValue, Object oldValue, ItemIdentity recordId) {
    if (Objects.equals(newValue, oldValue)) {
      return null;
    }

    // fieldid, field, from and to need lookups or parsing and go through
    // StrongLazyReference.create; fromtext and totext hand out the raw stored values, and
    // changegroup hands out the record identity.
    return ImmutableMap.<String, Supplier<Object>>builder()
        .put(
            "fieldid",
            StrongLazyReference.create(() -> ExprExecutorUtil.normalizeName(fieldId)))
        .put("field", StrongLazyReference.create(() -> tryGetFieldName(fieldId)))
        .put("fromtext", () -> oldValue)
        .put("totext", () -> newValue)
        .put(
            "from",
            StrongLazyReference.create(() -> tryParseFieldValue(fieldId, oldValue)))
        .put("to", StrongLazyReference.create(() -> tryParseFieldValue(fieldId, newValue)))
        .put("changegroup", () -> recordId)
        .build();
  }

  /**
   * Falls back to the normalized field id when the field manager does not know the id.
   */
  private String tryGetFieldName(String fieldId) {
    StructureField<?> field = myStructureFieldManager.getStructureField(fieldId);
    return field == null ? ExprExecutorUtil.normalizeName(fieldId) : field.getName();
  }

  /**
   * Summary, description and ids unknown to the field manager come back as the raw value; for
   * other fields, a value that is not a String reaches deserialization as null.
   */
  private Object tryParseFieldValue(String fieldId, Object value) {
    if ("summary".equals(fieldId) || "description".equals(fieldId)) {
      return value;
    }

    StructureField<?> field = myStructureFieldManager.getStructureField(fieldId);
    if (field == null) {
      return value;
    }

    String stringValue = value instanceof String ? (String) value : null;
    return getFieldValue(stringValue, field);
  }

  /**
   * Deserializes with the field's type and converts the result to the extended value with the
   * value context. For item-based types it registers both values with the caching context before
   * returning the extended one.
   */
  private <T> Object getFieldValue(String stringValue, StructureField<T> field) {
    T value = field.getType().deserializeValue(stringValue);
    Object extendedValue = field.getType().getExtendedValue(value, myExtendedValueContext);
    if (field.getType().isItemBasedFieldType()) {
      LoaderCacheAccessor.considerItemCaching(value, extendedValue, myCachingContext);
    }
    return extendedValue;
  }
  
}
