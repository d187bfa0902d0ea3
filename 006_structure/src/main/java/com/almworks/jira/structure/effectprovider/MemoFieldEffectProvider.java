/*
 * Builds and applies stored effects that set one structure field of a memo item to a serialized
 * value. createEffect writes the "memo", "field" and "value" parameters, and resolve reads them
 * back through resolveAndParse, which turns missing, unresolvable or unparseable parameters into
 * error responses. resolve then returns an error, an empty response when the memo already holds
 * the value, or a valid response whose deferred action writes the value and returns an undo effect
 * carrying the previous value. optimize groups effects by memo and field before reducing each
 * group on "value", and getDescriptionHTML renders a select of conflicting values when the effect
 * carries conflicts.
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
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.memo.MemoFieldValueManagerImpl;
import com.almworks.jira.structure.memo.MemoUtil;
import com.almworks.jira.structure.structurefield.internalapi.StructureField;
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.functions.FunctionE;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoFieldEffectProvider implements EffectProvider, ConflictSupportingEffectProvider {
  private final StructurePluginHelper myPluginHelper;
  private final StructureFieldManager myStructureFieldManager;
  private final MemoFieldValueManagerImpl myMemoFieldValueManager;
  private final GenericItemManager myGenericItemManager;
  private final EffectProviderHelper myProviderHelper;

  public MemoFieldEffectProvider(StructurePluginHelper pluginHelper, StructureFieldManager structureFieldManager,
      MemoFieldValueManagerImpl memoFieldValueManager, GenericItemManager genericItemManager, EffectProviderHelper providerHelper)
  {
    myPluginHelper = pluginHelper;
    myStructureFieldManager = structureFieldManager;
    myMemoFieldValueManager = memoFieldValueManager;
    myGenericItemManager = genericItemManager;
    myProviderHelper = providerHelper;
  }

  /**
   * The value is serialized by the field's own type so that resolve can deserialize it with the
   * same type; resolve accepts an empty "value" parameter, so a cleared value can round-trip.
   */
  @NotNull
  public static <T> StoredEffect createEffect(@NotNull ItemIdentity memoId, @NotNull StructureField<T> field, @Nullable T value)
  {
    return StoredEffect.builder("com.almworks.jira.structure:memo-field-effect-provider")
        .setParameter("memo", memoId.getLongId())
        .setParameter("field", field.getId())
        .setParameter("value", field.getType().serializeValue(value))
        .build();
  }

  @Override
  @NotNull
  public EffectResponse resolve(@NotNull StoredEffect effect) {
    // The memo parameter must be a decimal long; a non-numeric string throws
    // NumberFormatException, which resolveAndParse reports as an invalid-value error.
    Response<ItemIdentity> itemIdResponse = resolveAndParse(effect, "memo", false,
        s -> CoreIdentities.memo(Long.parseLong(s))
    );
    Response<StructureField<?>> fieldResponse = resolveAndParse(effect, "field", false, myStructureFieldManager::getStructureField);
    // allowEmpty is true because an empty or null value is a legitimate request to clear the
    // field; the parser uses the field resolved on the line above, so field must be resolved
    // first.
    Response<?> valueResponse = resolveAndParse(effect, "value", true,
        v -> fieldResponse.getValue().getType().deserializeValue(v));
    Response<List<Object>> conflictsResponse = new ConflictsParameter().resolve(effect);

    // All four parameters are resolved before any error is checked so the description can still be
    // built from whatever did resolve, with unresolved parts shown as the empty-value text.
    StructureField<Object> field = (StructureField<Object>) fieldResponse.getValue();
    ItemIdentity itemId = itemIdResponse.getValue();
    Object value = valueResponse.getValue();
    List<Object> conflicts = conflictsResponse.getValue();

    GenericItem memo = itemId == null ? null : myGenericItemManager.getItem(itemId);

    String valueText = getValueText(value, field);
    String empty = getEmptyValueText(field);
    Object[] i18nParams = new Object[]{valueText == null ? empty : valueText,
        field == null ? empty : field.getNameTranslation(myPluginHelper.getLocale()),
        memo == null ? empty : memo.getName(), conflicts};

    // A null conflict list selects the plain description; any non-null list, even an empty one,
    // selects the conflict wording.
    String descriptionKey = conflicts == null ? "s.ext.effect.memo.field.set.description" : "s.ext.effect.memo.field.set.conflict";
    I18nText description = new I18nText(descriptionKey, i18nParams);
    List<ItemIdentity> affectedItems = itemId == null ? Collections.emptyList() : Collections.singletonList(itemId);

    // Only the first failing response is reported, in the order memo, field, value, conflicts; if
    // both memo and field are missing, the memo's no-value error wins.
    I18nText error = Stream.of(itemIdResponse, fieldResponse, valueResponse, conflictsResponse)
        .filter(Response::isError)
        .findFirst()
        .map(Response::getError)
        .orElse(null);

    // Reached only when the memo parameter parsed without error, so itemId is non-null here.
    if (error == null && !CoreIdentities.isMemo(itemId)) {
      error = new I18nText("s.ext.effect.memo.field.error.not-memo", itemId);
    }

    if (error != null) {
      return EffectResponse.error(error, description, affectedItems);
    }
    long memoId = Objects.requireNonNull(itemId).getLongId();

    // If the memo item cannot be found the current value counts as null, so setting null on such a
    // memo yields an empty response with no update and no undo.
    Object currentValue = memo == null ? null : MemoUtil.getFieldValue(memo, Objects.requireNonNull(field));
    if (Objects.equals(currentValue, value)) {
      return EffectResponse.empty(description, affectedItems);
    }

    // The action runs later, when the effect is applied, and rereads the stored value at that
    // moment instead of reusing currentValue, so the undo reflects the state just before the
    // write.
    return EffectResponse.valid(() -> {
      // The undo effect is built from the value stored before the update
      Object oldValue = getFieldValue(memoId, Objects.requireNonNull(field));
      StoredEffect undoEffect = MemoFieldEffectProvider.createEffect(itemId, field, oldValue);
      myMemoFieldValueManager.getUpdateBuilder(memoId).setFieldValue(field, value).update();
      return undoEffect;
    }, new I18nText("s.ext.effect.memo.field.set.success", i18nParams), description, affectedItems);
  }

  /**
   * Looks the memo up again by its long id; if the item no longer exists, null is returned and the
   * undo effect would clear the field.
   */
  @Nullable
  private <T> T getFieldValue(long memoId, @NotNull StructureField<T> field) {
    GenericItem item = myGenericItemManager.getItem(CoreIdentities.memo(memoId));
    if (item == null) {
      return null;
    }
    return MemoUtil.getFieldValue(item, field);
  }

  /**
   * Without a field there is no type to render through, so the raw toString is used; a null value
   * gives null, which resolve replaces with the empty-value text.
   */
  @Nullable
  private String getValueText(@Nullable Object value, @Nullable StructureField<Object> field) {
    if (field == null) {
      return Objects.toString(value, null);
    }
    return field.getType().getViewText(value);
  }

  /**
   * The assignee field shows the unassigned label instead of the generic empty text; both are
   * looked up in the current user's locale.
   */
  @NotNull
  private String getEmptyValueText(@Nullable StructureField<Object> field) {
    if (field != null && field.getId().equals("assignee")) {
      return StructureUtil.getTextInCurrentUserLocale("assignee.types.unassigned");
    } else {
      return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.empty-value");
    }
  }

  /**
   * With allowEmpty false, a missing or empty parameter is a no-value error and a parser returning
   * null is a cannot-resolve error; with allowEmpty true the empty string still reaches the
   * parser, and any exception from it becomes an invalid-value error carrying the raw string and
   * the message.
   */
  private <T> Response<T> resolveAndParse(StoredEffect effect, String name, boolean allowEmpty, FunctionE<String, T, Exception> parser) {
    String string = StructureUtil.getSingleParameter(effect.getParameters(), name);
    if (StringUtils.isEmpty(string) && !allowEmpty) {
      return Response.error("s.ext.effect.memo.field.error.no-value", name);
    }
    try {
      T value = parser.apply(string);
      if (value == null && !allowEmpty) {
        return Response.error("s.ext.effect.memo.field.error.cannot-resolve", name, string);
      }
      return Response.value(value);
    } catch (Exception e) {
      return Response.error("s.ext.effect.memo.field.error.invalid-value", string, name, e.getMessage());
    }
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects)
  {
    // The group key is a list of the raw memo and field strings; list equality puts all effects on
    // the same memo and field, e.g. "10" and "summary", into one group.
    Function<StoredEffect, Object> grouper = e -> Arrays.asList(StructureUtil.getSingleParameter(e.getParameters(), "memo"),
        StructureUtil.getSingleParameter(e.getParameters(), "field"));
    return myProviderHelper.optimizeGrouped(effects, grouper,
        group -> myProviderHelper.optimizeSingleValuedGroup(group, "value"));
  }

  @Override
  @NotNull
  public String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText) {
    // Conflicts and field are parsed directly from the stored effect, the field with the same
    // rules resolve uses.
    List<Object> conflicts = new ConflictsParameter().resolve(effect).getValue();
    StructureField<?> field = resolveAndParse(effect, "field", false, myStructureFieldManager::getStructureField).getValue();
    if (conflicts != null && !conflicts.isEmpty() && field != null) {
      // The effect's current "value" parameter is the selected entry, and each option's label is
      // made by deserializing the serialized value and rendering it through the field type.
      String selectHTML = new ConflictsParameter().createSelectHTML(Collections.singletonList(effect.getParameters().get("value")),
          conflicts, String.format("class=\"s-aui-select2\" data-effect-parameter=\"%s\"", "value"), obj -> getTextRepresentation(Objects.toString(obj, null), field));
      // Arguments 1 and 2 of the description are the field name and memo name built by resolve;
      // they are HTML-encoded and reused, while the select replaces the value text at position 0.
      Object[] args = new Object[]{selectHTML,
          myProviderHelper.htmlEncode(descriptionText.getArguments()[1]), myProviderHelper.htmlEncode(descriptionText.getArguments()[2])};
      return myProviderHelper.getAsHTMLWithConflicts("s.ext.effect.memo.field.set.description", args);
    }
    // Without conflicts or a resolvable field, the whole description is simply HTML-encoded.
    return myProviderHelper.htmlEncode(descriptionText);
  }

  private <T> String getTextRepresentation(String serializedValue, StructureField<T> field) {
    T objValue = field.getType().deserializeValue(serializedValue);
    return field.getType().getViewText(objValue);
  }
}
