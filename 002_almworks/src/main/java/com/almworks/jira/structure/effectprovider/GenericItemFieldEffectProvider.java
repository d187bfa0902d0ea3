/*
 * Builds, resolves, merges and renders stored effects that set one structure field on a memo or
 * planning-task item. createEffect writes the item identity, field id and serialized value as
 * string parameters, and resolve parses them back with resolveAndParse. resolve validates the
 * update and returns an effect that records the old value as its undo before writing the new one.
 * optimize merges effects on the same item and field into the last one, listing the other values
 * as conflicts, and getDescriptionHTML renders those conflicts as a selectable list.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.effect.EffectProvider;
import com.almworks.jira.structure.api.effect.EffectResponse;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.generic.GenericItemFieldAccessor;
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager;
import com.almworks.jira.structure.generic.GenericItemFieldsUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sets field value of a Memo/Planning Task item to the given value.
 */
public class GenericItemFieldEffectProvider implements EffectProvider, ConflictSupportingEffectProvider {

  private final StructurePluginHelper myPluginHelper;
  private final StructureFieldManager myStructureFieldManager;
  private final GenericItemFieldAccessorManager myFieldAccessorManager;
  private final EffectProviderHelper myProviderHelper;
  private final GenericItemManager myGenericItemManager;
  protected final GenericItemService myGenericItemService;

  public GenericItemFieldEffectProvider(StructurePluginHelper pluginHelper, StructureFieldManager structureFieldManager,
      GenericItemFieldAccessorManager fieldAccessorManager, EffectProviderHelper providerHelper,
      GenericItemManager genericItemManager, GenericItemService genericItemService) {
    myPluginHelper = pluginHelper;
    myStructureFieldManager = structureFieldManager;
    myFieldAccessorManager = fieldAccessorManager;
    myProviderHelper = providerHelper;
    myGenericItemManager = genericItemManager;
    myGenericItemService = genericItemService;
  }

  /**
   * Make the effect that sets {@code field} to the specified {@code value} for the given item.
   * @see #resolve(StoredEffect)
   */
  @NotNull
  public static <T> StoredEffect createEffect(@NotNull ItemIdentity itemId, @NotNull StructureField<T> field, @Nullable T value) {
    // The item type is checked before any parameter is built, so this method throws rather than
    // return an effect that resolve would reject as not supported.
    if (!GenericItemFieldsUtil.isFieldSupportingGenericItem(itemId)) {
      throw new IllegalArgumentException("Item type is unsupported: " + itemId.getItemType());
    }
    // The value is serialized by the field's own type, and resolve reads it back with that same
    // type's deserializeValue, so the two must round-trip; the item identity is written with
    // toString and read back by parseMemoParameter.
    return StoredEffect.builder("com.almworks.jira.structure:memo-field-effect-provider")
        .setParameter("memo", itemId.toString())
        .setParameter("field", field.getId())
        .setParameter("value", field.getType().serializeValue(value)).build();
  }

  @Override
  @NotNull
  public EffectResponse resolve(@NotNull StoredEffect effect) {
    // Item and field are required, while the value allows empty input because a null value clears
    // the field.
    Response<ItemIdentity> itemIdResponse = resolveAndParse(effect, "memo", false, this::parseMemoParameter);
    Response<StructureField<?>> fieldResponse = resolveAndParse(effect, "field", false, myStructureFieldManager::getStructureField);
    // If the field did not resolve, any exception thrown inside this lambda is caught by
    // resolveAndParse and reported as an invalid value, but the field error is still reported
    // first by the check below.
    Response<?> valueResponse = resolveAndParse(effect, "value", true, v -> fieldResponse.getValue().getType().deserializeValue(v));
    Response<List<Object>> conflictsResponse = new ConflictsParameter().resolve(effect);

    @SuppressWarnings("unchecked")
    StructureField<Object> field = (StructureField<Object>) fieldResponse.getValue();
    ItemIdentity itemId = itemIdResponse.getValue();
    Object value = valueResponse.getValue();
    List<Object> conflicts = conflictsResponse.getValue();
    GenericItemFieldAccessor fieldAccessor = itemId != null ? myFieldAccessorManager.getFieldAccessor(itemId) : null;

    final String valueText = getValueText(value, field);
    final String empty = getEmptyValueText(field);
    // The order of these arguments matters: getDescriptionHTML reads the field name and item
    // summary back by index 1 and 2.
    Object[] i18nParams = {
        valueText == null ? empty : valueText,
        field == null ? empty : field.getNameTranslation(myPluginHelper.getLocale()),
        fieldAccessor == null ? empty : fieldAccessor.getSummary(),
        conflicts};

    // Only the first error is kept, checked in the order item, field, value, conflicts.
    I18nText error = Stream.of(itemIdResponse, fieldResponse, valueResponse, conflictsResponse)
      .filter(Response::isError).findFirst().map(Response::getError).orElse(null);
    if (error == null && !GenericItemFieldsUtil.isFieldSupportingGenericItem(itemId)) {
      error = new I18nText("s.ext.effect.generic.field.error.not-supported", itemId);
    }
    // itemId is null only when the memo parameter failed, and then the not-supported check above
    // is skipped because error is already set; the error is then described with the memo keys.
    String descriptionKey = (conflicts == null) ? ".field.set.description" : ".field.set.conflict";
    // The description is built before the error check so that error responses still describe the
    // effect.
    I18nText description = new I18nText(getI18nMessageForItem(itemId, descriptionKey), i18nParams);
    List<ItemIdentity> affectedItems = itemId == null ? null : Collections.singletonList(itemId);

    if (error != null) {
      return EffectResponse.error(error, description, affectedItems);
    }

    // Each of these is set once no error was found; the item check guards against an identity
    // whose item no longer exists.
    Objects.requireNonNull(itemId);
    GenericItem item = myGenericItemManager.getItem(itemId);
    Objects.requireNonNull(fieldAccessor);
    Objects.requireNonNull(field);
    Objects.requireNonNull(item); // Consistency check

    // The builder validates the new value before anything is compared or written, and its error is
    // returned with the same description.
    error = myFieldAccessorManager.getFieldUpdateBuilder(itemId).setFieldValue(field, value).validateUpdate();
    if (error != null) {
      return EffectResponse.error(error, description, affectedItems);
    }

    Object value0 = fieldAccessor.getFieldValue(field);
    // When the field already holds the value, an empty response is returned, so no update runs and
    // no undo is recorded.
    if (Objects.equals(value0, value)) {
      return EffectResponse.empty(description, affectedItems);
    }

    return EffectResponse.valid(
      () -> {
        // re-fetch the field accessor to capture the value at execution time
        GenericItemFieldAccessor oldFieldAccessor = myFieldAccessorManager.getFieldAccessor(itemId);
        // If the accessor is gone at execution time, the undo effect is built with a null value,
        // which clears the field when undone.
        Object oldValue = oldFieldAccessor == null ? null : oldFieldAccessor.getFieldValue(field);
        // The undo is created before the update so it holds the value that the update overwrites.
        StoredEffect undoEffect = createEffect(itemId, field, oldValue);
        myFieldAccessorManager.getFieldUpdateBuilder(itemId).setFieldValue(field, value).update();
        return undoEffect;
        },
      new I18nText(getI18nMessageForItem(itemId, ".field.set.success"), i18nParams),
      description, affectedItems
    );
  }

  private ItemIdentity parseMemoParameter(String value) throws ParseException {
    // A plain numeric value is treated as a memo id
    Long id = StructureUtil.lvn(value);
    // Any value that lvn returns as non-null becomes a memo identity; otherwise the full identity
    // string is parsed, and a ParseException reaches resolveAndParse as an invalid-value error.
    if (id != null) return CoreIdentities.memo(id);
    return ItemIdentity.parse(value);
  }

  @Nullable
  private String getValueText(@Nullable Object value, @Nullable StructureField<Object> field) {
    // Without a resolved field there is no type to render the value, so its plain string is used;
    // null stays null and resolve substitutes the empty-value text.
    if (field == null) return Objects.toString(value, null);
    return field.getType().getViewText(value);
  }

  @NotNull
  private String getEmptyValueText(@Nullable StructureField<Object> field) {
    // An empty assignee is shown as unassigned rather than with the generic empty text.
    if (field != null && field.getId().equals("assignee")) {
      return StructureUtil.getTextInCurrentUserLocale("assignee.types.unassigned");
    } else {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.empty-value");
    }
  }

  /**
   * Empty input and a null parse result are errors unless allowEmpty is set; for example an empty
   * "field" parameter gives the no-value error naming "field", and any parser exception becomes an
   * invalid-value error carrying its message.
   */
  private <T> Response<T> resolveAndParse(StoredEffect effect, String name, boolean allowEmpty, FunctionE<String, T, Exception> parser) {
    String string = StructureUtil.getSingleParameter(effect.getParameters(), name);
    if (StringUtils.isEmpty(string) && !allowEmpty) {
      return Response.error("s.ext.effect.generic.field.error.no-value", name);
    }
    try {
      T value = parser.apply(string);
      if (value == null && !allowEmpty) {
        return Response.error("s.ext.effect.generic.field.error.cannot-resolve", name, string);
      }
      return Response.value(value);
    } catch (Exception e) {
      return Response.error("s.ext.effect.generic.field.error.invalid-value", string, name, e.getMessage());
    }
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    // Effects are grouped by their memo and field strings, so for example three effects setting
    // the same field of one memo to A, B and C collapse into the C effect with conflicts [A, B].
    Function<StoredEffect, Object> grouper = e -> Arrays.asList(
        StructureUtil.getSingleParameter(e.getParameters(), "memo"),
        StructureUtil.getSingleParameter(e.getParameters(), "field"));
    return myProviderHelper.optimizeGrouped(effects, grouper,
      group -> myProviderHelper.optimizeSingleValuedGroup(group, "value"));
  }

  @Override
  @NotNull
  public String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText) {
    List<Object> conflicts = new ConflictsParameter().resolve(effect).getValue();
    StructureField<?> field =  resolveAndParse(effect, "field", false, myStructureFieldManager::getStructureField).getValue();
    // Without conflicts, or when the field does not resolve, the plain description is HTML-encoded
    // and returned.
    if (conflicts == null || conflicts.isEmpty() || field == null) {
      return myProviderHelper.htmlEncode(descriptionText);
    }
    // The conflict message key is mapped to the matching description key, whose first placeholder
    // is filled by the select list instead of the value text.
    String descriptionKey = descriptionText.getI18nKey().replace("conflict", "description");
    // The effect's current value is the selected entry and the conflicting values are the other
    // options, each labelled through getTextRepresentation.
    String selectHTML = new ConflictsParameter().createSelectHTML(Collections.singletonList(effect.getParameters().get("value")),
        conflicts, String.format("class=\"s-aui-select2\" data-effect-parameter=\"%s\"", "value"),
        (obj) -> getTextRepresentation(obj, field));
    // The field name and item summary are encoded here because getAsHTMLWithConflicts inserts
    // these arguments into the HTML without further encoding.
    Object[] args = {selectHTML, myProviderHelper.htmlEncode(descriptionText.getArguments()[1]), myProviderHelper.htmlEncode(descriptionText.getArguments()[2])};
    return myProviderHelper.getAsHTMLWithConflicts(descriptionKey, args);
  }

  private <T> String getTextRepresentation(Object serializedValue, StructureField<T> field) {
    // getConflictsList replaces null values with EMPTY_VALUE, so both mean an empty field here.
    if (serializedValue == null || ConflictsParameter.EMPTY_VALUE.equals(serializedValue)) {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.empty-value");
    }
    T objValue = field.getType().deserializeValue(Objects.toString(serializedValue, null));
    return field.getType().getViewText(objValue);
  }

  private String getI18nMessageForItem(ItemIdentity itemId, String i18nKey) {
    // Only planning-task items get their own key prefix; other types and a null identity use the
    // memo prefix, so ".field.set.success" becomes "s.ext.effect.+memo+.field.set.success".
    if (itemId != null && "com.almworks.jira.structure:type-planning-task".equals(itemId.getItemType())) {
      return "s.ext.effect.+planning-task+" + i18nKey;
    } else {
      return "s.ext.effect.+memo+" + i18nKey;
    }
  }

}
