package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.item.CoreItemTypes;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.memo.MemoUtil;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Field values of generic items that carry structure fields (memos and planning tasks): summary and description are
 * the item's name and description, the other fields are serialized under the "fields" parameter (as {@link MemoUtil}
 * keeps them).
 */
public class GenericItemFieldsUtil {
  /**
   * Only memos and planning tasks carry structure fields; a null type gives false.
   */
  public static boolean isFieldSupportingGenericItemType(@Nullable String itemType) {
    return CoreItemTypes.MEMO.equals(itemType) || CoreItemTypes.PLANNING_TASK.equals(itemType);
  }

  public static boolean isFieldSupportingGenericItem(@Nullable ItemIdentity itemId) {
    // Only long-id identities of these types qualify; a null identity gives false.
    return itemId != null && itemId.isLongId() && isFieldSupportingGenericItemType(itemId.getItemType());
  }

  @NotNull
  public static Map<String, Object> getExtendedFieldMap(@Nullable GenericItem item) {
    return MemoUtil.getExtendedFieldMap(item);
  }

  @NotNull
  public static Map<String, Object> extractFieldsMap(@Nullable Map<String, Object> parameters) {
    return MemoUtil.extractFieldsMap(parameters);
  }

  /** The field's stored value as is, without checking it against the field's configuration. */
  @Nullable
  public static <T> T getFieldValueWithoutValidation(@NotNull GenericItem item, @NotNull StructureField<T> field) {
    return MemoUtil.getFieldValue(item, field);
  }

  /** Puts the updates into the item being built: summary and description on the item, the rest under "fields". */
  public static void updateGenericItem(@NotNull GenericItem.Builder builder, @NotNull Collection<StructureFieldUpdate<?>> updates) {
    // Only summary and description also set the item's name and description.
    for (StructureFieldUpdate<?> update : updates) {
      String fieldId = update.getField().getId();
      if ("summary".equals(fieldId)) builder.setName(update.serialize());
      else if ("description".equals(fieldId)) builder.setDescription(update.serialize());
    }
    // Every update, summary and description included, is passed on here.
    builder.setParameters(MemoUtil.updateParams(builder.getParameters(), updates));
  }

  /** Puts validated values by field id into the item being built: summary and description on the item, the rest under "fields". */
  public static void updateGenericItem(@NotNull GenericItem.Builder builder, @NotNull Map<String, Object> fieldsUpdate) {
    // A copy, so the caller's map stays unchanged when summary and description are taken out.
    Map<String, Object> others = new HashMap<>(fieldsUpdate);
    // A value that is not a String fails the cast with ClassCastException.
    if (others.containsKey("summary")) builder.setName((String) others.remove("summary"));
    if (others.containsKey("description")) builder.setDescription((String) others.remove("description"));
    // Only the remaining entries are passed on, unlike the overload above, which passes all
    // updates.
    builder.setParameters(MemoUtil.updateParams(builder.getParameters(), others));
  }
}
