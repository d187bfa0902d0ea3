/*
 * Helpers for the parameter map that holds a memo's data. Field values sit as strings in a nested
 * map under the fields key, while summary and description live in the item's name and description.
 * extractFieldsMap reads the nested map. getExtendedFieldMap and getFieldValue present both
 * storage places as one set of fields. updateParams merges field updates into a copy of the
 * parameters, dropping nulls and filling in a missing estimate.
 */
package com.almworks.jira.structure.memo;

import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoUtil {
  public static final String FIELDS_KEY = "fields";
  public static final String MEMO_TYPE_KEY = "memoType";
  public static final String MEMO_TYPE_MEMO = "memo";
  public static final String MEMO_TYPE_PLANNING_TASK = "planningtask";

  @NotNull
  public static String extractMemoType(@Nullable Map<String, Object> parameters) {
    // Reads the memoType parameter and uses nnv to fall back to MEMO_TYPE_MEMO when
    // getSingleParameter yields null.
    String memoType = StructureUtil.getSingleParameter(parameters, MEMO_TYPE_KEY);
    return StructureUtil.nnv(memoType, MEMO_TYPE_MEMO);
  }

  @NotNull
  public static Map<String, Object> getExtendedFieldMap(@Nullable GenericItem memo) {
    // A missing item gives an empty map, which lets formatChanges handle a record with no old or
    // no new side.
    if (memo == null) return Collections.emptyMap();
    Map<String, Object> fieldsMap = new HashMap<>(extractFieldsMap(memo.getParameters()));
    // Name and description overwrite any summary or description keys from the stored fields map,
    // and are put even when null.
    fieldsMap.put("summary", memo.getName());
    fieldsMap.put("description", memo.getDescription());
    return fieldsMap;
  }

  @NotNull
  public static Map<String, Object> extractFieldsMap(@Nullable Map<String, Object> parameters) {
    if (parameters == null) return Collections.emptyMap();
    Object fieldsObject = parameters.get(FIELDS_KEY);
    // A missing fields entry, or one that is not a map, reads as no fields.
    if (!(fieldsObject instanceof Map)) return Collections.emptyMap();
    @SuppressWarnings("unchecked")
    Map<String, Object> fields = (Map<String, Object>) fieldsObject;
    return fields;
  }

  public static Map<String, Object> updateParams(
      Map<String, Object> params, Collection<StructureFieldUpdate<?>> updates) {
    Map<String, Object> fieldsUpdate = new HashMap<>();
    // A null serialized value ends up removing that field, because createFieldsMap drops null
    // values after merging; for duplicate field ids the last update in the collection wins.
    updates.forEach(update -> fieldsUpdate.put(update.getField().getId(), update.serialize()));
    return updateParams(params, fieldsUpdate);
  }

  public static Map<String, Object> updateParams(Map<String, Object> params, Map<String, Object> fieldsUpdate) {
    Map<String, Object> oldFields = extractFieldsMap(params);
    // params must be non-null, since the HashMap copy constructor throws on null, even though
    // extractFieldsMap tolerates it.
    Map<String, Object> newParams = new HashMap<>(params);
    Map<String, Object> newFields = createFieldsMap(oldFields, fieldsUpdate);
    // An empty result removes the fields key entirely rather than storing an empty map.
    if (newFields.isEmpty()) newParams.remove(FIELDS_KEY);
    else newParams.put(FIELDS_KEY, newFields);
    // Null top-level parameters are dropped as well.
    newParams.values().removeIf(Objects::isNull);
    return newParams;
  }

  private static Map<String, Object> createFieldsMap(Map<String, Object> oldFields, Map<String, Object> fieldsUpdate) {
    Map<String, Object> newFields = new HashMap<>(oldFields);
    newFields.putAll(fieldsUpdate);
    newFields.values().removeIf(Objects::isNull);
    // Summary and description are never kept in the fields map because they are stored as the
    // item's name and description.
    newFields.remove("summary");
    newFields.remove("description");

    // The fill-in below is decided from the old fields, so once either estimate exists, later
    // updates never copy one into the other.
    String oldOriginalEstimate = Util.cast(oldFields.get("timeoriginalestimate"), String.class);
    String oldRemainingEstimate = Util.cast(oldFields.get("timeestimate"), String.class);

    // When neither estimate was set before, a single new estimate fills in the other one
    if (StringUtils.isBlank(oldOriginalEstimate) && StringUtils.isBlank(oldRemainingEstimate)) {
      String originalEstimate = Util.cast(newFields.get("timeoriginalestimate"), String.class);
      String remainingEstimate = Util.cast(newFields.get("timeestimate"), String.class);
      // For example, with no old estimates and an update setting only timeoriginalestimate to X,
      // timeestimate also becomes X; if both or neither are set, nothing is filled.
      if (StringUtils.isNotBlank(originalEstimate) && StringUtils.isBlank(remainingEstimate)) {
        newFields.put("timeestimate", originalEstimate);
      } else if (StringUtils.isBlank(originalEstimate) && StringUtils.isNotBlank(remainingEstimate)) {
        newFields.put("timeoriginalestimate", remainingEstimate);
      }
    }

    return newFields;
  }

  @Nullable
  public static <T> T getFieldValue(@NotNull GenericItem item, @NotNull StructureField<T> field) {
    // A field absent from the item gives null as the serialized value, and the field type decides
    // what that deserializes to.
    String serializedValue = extractFieldValue(item, field.getId());
    return field.getType().deserializeValue(serializedValue);
  }

  private static String extractFieldValue(@NotNull GenericItem memoItem, @NotNull String fieldId) {
    if ("summary".equals(fieldId)) return memoItem.getName();
    if ("description".equals(fieldId)) return memoItem.getDescription();
    Map<String, Object> fieldsMap = extractFieldsMap(memoItem.getParameters());
    Object value = fieldsMap.get(fieldId);
    // Stored values that are not strings are treated as absent.
    return value instanceof String ? (String) value : null;
  }
}
