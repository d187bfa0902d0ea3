/*
 * Defines the memo item type: generic items whose fields are read by expressions and whose
 * parameters are written from editor input. getField reads name, summary, description and color
 * from the item itself. It derives history, created, updated and creator from the memo's
 * change-history records, and resolves any other name to a structure field stored in the memo's
 * parameters. bulkGetField answers only history, for many memos at once. readItemValues turns
 * editor values into parameter updates, applies them to the existing parameters and passes the
 * result to the field config service for validation.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.item.generic.GenericItemType;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.attribute.LoaderCacheAccessor;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.ExtendedValueExprVisitor;
import com.almworks.jira.structure.generic.GenericItemFieldConfigService;
import com.almworks.jira.structure.generic.GenericItemHistoryManager;
import com.almworks.jira.structure.generic.GenericItemHistoryRecord;
import com.almworks.jira.structure.memo.HistoryBasedLoadingState;
import com.almworks.jira.structure.memo.MemoUtil;
import com.almworks.jira.structure.structurefield.StructureFieldUpdate;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldValueContext;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoItemType extends GenericItemType implements ExprEnabledStructureItemType<GenericItem> {
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemHistoryManager myGenericItemHistoryManager;
  private final GenericItemFieldConfigService myFieldConfigService;

  public MemoItemType(GenericItemService genericItemService, GenericItemManager genericItemManager,
                      StructurePluginHelper helper, StructureFieldManager structureFieldManager,
                      GenericItemHistoryManager genericItemHistoryManager, GenericItemFieldConfigService fieldConfigService) {
    super(genericItemService, genericItemManager, helper);
    myStructureFieldManager = structureFieldManager;
    myGenericItemHistoryManager = genericItemHistoryManager;
    myFieldConfigService = fieldConfigService;
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull GenericItem item, @NotNull String field, ExprFieldContext context) {
    // Matching is exact and case-sensitive on these literals; any other name falls through to the
    // structure-field lookup.
    switch (field) {
      // Both names read the item name, so "summary" behaves as an alias of "name".
      case "name":
      case "summary": return ExprValue.of(item.getName());
      case "description": return ExprValue.of(item.getDescription());
      // Color is read as a raw item parameter, not as a structure field.
      case "color": return ExtendedValueExprVisitor.toExprValue(item.getParameters().get(field));
      case "history": {
        List<GenericItemHistoryRecord> records = new ArrayList<>();
        // Records for this one memo are collected into a list, so the result is a single value
        // holding all of the record identities.
        myGenericItemHistoryManager.loadRecordsForItems(Collections.singleton(itemId), records::add);
        List<ItemIdentity> recordsIds = records.stream().map(r -> CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(r.getId()))).collect(Collectors.toList());
        // The records and their derived identities are passed to the caching hook together, in
        // matching order.
        LoaderCacheAccessor.considerItemCaching(records, recordsIds, context);
        return ExtendedValueExprVisitor.toExprValue(recordsIds);
      }
      // These three values are not stored on the memo; each one is computed by feeding the memo's
      // history records to a fresh loading state.
      case "created": return getSyntheticField(HistoryBasedLoadingState.createdTimeState(), itemId, context);
      case "updated": return getSyntheticField(HistoryBasedLoadingState.updatedTimeState(), itemId, context);
      case "creator": return getSyntheticField(HistoryBasedLoadingState.creatorIdState(), itemId, context);
      // Any other name, including a misspelled built-in one, is looked up as a structure field.
      default: return getStructureField(item, field, context);
    }
  }

  @Override
  public boolean bulkGetField(@NotNull Collection<ItemIdentity> itemIdentities, @NotNull String field, @NotNull ExprFieldContext context, @NotNull BiConsumer<ItemIdentity, ExprValue> consumer) {
    // Only history is bulk-loaded; for every other field, false is returned and the consumer is
    // never called.
    if (!"history".equals(field)) return false;

    myGenericItemHistoryManager.loadRecordsForItems(itemIdentities, record -> {
      ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
      LoaderCacheAccessor.considerItemCaching(record, recordId, context);
      // The consumer is called once per record with a single identity, so a memo with three
      // records produces three calls. getField, by contrast, returns one list.
      consumer.accept(record.getItemId(), ExprValue.of(recordId));
    });
    return true;
  }

  /**
   * Each call reloads the history of one memo, so asking for both created and updated on the same
   * memo reads its records twice.
   */
  private ExprValue getSyntheticField(@NotNull HistoryBasedLoadingState<?> loadingState, @NotNull ItemIdentity memoId, @NotNull ExprFieldContext context) {
    myGenericItemHistoryManager.loadRecordsForItems(Collections.singleton(memoId), record -> {
      loadingState.observeRecord(record);
      ItemIdentity recordId = CoreIdentities.memoChangeHistoryGroup(Objects.requireNonNull(record.getId()));
      LoaderCacheAccessor.considerItemCaching(record, recordId, context);
    });

    // The value is read only after every record has been observed.
    return ExtendedValueExprVisitor.toExprValue(loadingState.getValue(null));
  }

  private ExprValue getStructureField(@NotNull GenericItem item, @NotNull String exprFieldName, @NotNull ExprFieldContext context) {
    // The lookup first tries the field id derived from the expression name, then falls back to
    // comparing normalized names.
    String fieldId = ExprExecutorUtil.convertExprFieldNameToFieldId(exprFieldName);
    StructureField<?> structureField = myStructureFieldManager.getStructureField(fieldId);
    if (structureField == null) {
      String normalizedName = ExprExecutorUtil.normalizeName(exprFieldName);
      // If several fields share a normalized name, the first one in the manager's list wins.
      structureField = myStructureFieldManager.getStructureFields()
        .stream()
        .filter(f -> normalizedName.equals(ExprExecutorUtil.normalizeName(f.getName())))
        .findFirst()
        .orElse(null);
    }
    if (structureField == null) {
      // An unknown field yields undefined rather than an error.
      return ExprValue.undefined();
    } else {
      return getStructureFieldExprValue(item, structureField, context);
    }
  }

  private <T> ExprValue getStructureFieldExprValue(GenericItem item, StructureField<T> field, ExprFieldContext context) {
    T value = MemoUtil.getFieldValue(item, field);
    // The raw stored value is converted to its extended form, using a value context built from the
    // expression context.
    Object extendedValue = field.getType().getExtendedValue(value, StructureFieldValueContext.forExprFieldContext(context));

    // Only item-based field types pass both the raw and the converted value to the caching hook.
    if (field.getType().isItemBasedFieldType()) {
      LoaderCacheAccessor.considerItemCaching(value, extendedValue, context);
    }

    return ExtendedValueExprVisitor.toExprValue(extendedValue);
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull GenericItem item) {
    return item.getName();
  }

  protected void readItemValues(GenericItem.Builder builder, Map<String, Object> values, GenericItem existing, ErrorCollection errors) {
    // A null map leaves the builder untouched.
    if (values == null) return;

    // The description is set only when its key is present, so a partial update can leave it out.
    if (values.containsKey("description")) {
      builder.setDescription(StructureUtil.getSingleParameter(values, "description"));
    }
    Object paramsObject = values.get("params");
    // Missing params count as an empty map. A params value that toMap turns into null makes
    // requireNonNull throw.
    Map<String, Object> params = paramsObject == null ? Collections.emptyMap() : Objects.requireNonNull(StructureUtil.toMap(paramsObject));
    // Keys that name no structure field are dropped, as are editor values that fromEditorValue
    // turns into null; conversion problems go into errors.
    List<StructureFieldUpdate<?>> updates = params.keySet().stream()
      .map(myStructureFieldManager::getStructureField)
      .filter(Objects::nonNull)
      .map(field -> StructureFieldUpdate.fromEditorValue(params.get(field.getId()), field, errors))
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
    // Any error, including one present before this call, stops the method before the parameters
    // are changed.
    if (errors.hasAnyErrors()) return;

    // Updates are applied on top of the existing parameters, or on top of an empty map for a new
    // memo.
    Map<String, Object> newParams = MemoUtil.updateParams(existing == null ? Collections.emptyMap() : existing.getParameters(), updates);
    // color and iconClass are copied exactly as sent, without structure-field conversion.
    if (params.containsKey("color")) {
      newParams.put("color", params.get("color"));
    }
    if (params.containsKey("iconClass")) {
      newParams.put("iconClass", params.get("iconClass"));
    }
    // The memo type is set only at creation. For an existing memo, sending memoType records an
    // error message.
    if (existing == null) newParams.put("memoType", MemoUtil.extractMemoType(params));
    else if (params.containsKey("memoType")) errors.addErrorMessage(StructureUtil.getTextInCurrentUserLocale(new I18nText("s.ext.type.memo.error.changing-type")));
    builder.setParameters(newParams);
    // Validation errors are attached to the field's id and translated into the current user's
    // locale.
    myFieldConfigService.validateAndUpdate(getItemType(), builder, updates,
      (field, error) -> errors.addError(field.getId(), StructureUtil.getTextInCurrentUserLocale(error)));
  }
}
