package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base class for multi-value field providers. The effect sets the field to the values under
 * "set" (or keeps the issue's values when there is no "set"), then takes out those under "remove"
 * and adds those under "add"; values are stored by their keys (ids, user keys, label texts).
 *
 * @param <K> key of a value, as stored in the effect
 * @param <V> value of the field
 */
public abstract class MultiValueEffectProvider<K, V> extends UpdateIssueEffectProvider {
  public static final String SET = "set";
  public static final String ADD = "add";
  public static final String REMOVE = "remove";

  protected final FieldTypeDescriptor myFieldTypeDescriptor;
  protected final BooleanParameter mySendNotificationsParameter;
  private final String myBadParamI18nKey;
  private final KeysParameter mySetParameter;
  private final KeysParameter myAddParameter;
  private final KeysParameter myRemoveParameter;

  /**
   * @param badParamI18nKey error for a key that does not stand for a value; its argument is the key
   */
  public MultiValueEffectProvider(EffectProviderHelper providerHelper, FieldTypeDescriptor fieldTypeDescriptor,
    String badParamI18nKey)
  {
    super(providerHelper);
    myFieldTypeDescriptor = fieldTypeDescriptor;
    myBadParamI18nKey = badParamI18nKey;
    mySetParameter = addParameter(new KeysParameter(SET));
    myAddParameter = addParameter(new KeysParameter(ADD));
    myRemoveParameter = addParameter(new KeysParameter(REMOVE));
    mySendNotificationsParameter = addParameter(new BooleanParameter("sendNotifications"));
    // Runs last so the descriptor can add its own parameters after the ones above.
    fieldTypeDescriptor.init(this);
  }

  /**
   * An effect of the given provider that removes one value from the field and adds another; either
   * key may be null.
   *
   * @param customField the field, for custom field providers; null for a system field
   */
  public static StoredEffect moveEffect(@NotNull String moduleKey, @NotNull Issue issue, @Nullable CustomField customField,
    @Nullable Object fromKey, @Nullable Object toKey)
  {
    // The issue and the custom field are named by id. A null key leaves that side out: fromKey 3
    // and toKey null store only remove [3].
    StoredEffect.Builder builder = StoredEffect.builder(moduleKey).setParameter("issue", issue.getId());
    if (customField != null)
      builder.setParameter("customField", customField.getId());
    if (fromKey != null)
      builder.setParameter(REMOVE, Collections.singletonList(fromKey));
    if (toKey != null)
      builder.setParameter(ADD, Collections.singletonList(toKey));
    return builder.build();
  }

  /**
   * Reads the keys stored under the given parameter name; may throw if they are malformed.
   */
  @NotNull
  protected abstract List<K> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key);

  @NotNull
  protected abstract Collection<V> getIssueValue(@NotNull Issue issue, ResolvedParameters rp);

  /**
   * @return the value, or null if the key stands for none
   */
  @Nullable
  protected abstract V keyToValue(@NotNull K key);

  @NotNull
  protected abstract K valueToKey(@NotNull V value);

  @NotNull
  protected abstract String valueToString(@NotNull V value);

  @NotNull
  protected abstract String describeUnknownValue(@NotNull K key);

  /**
   * Checks the change before it is made.
   *
   * @param newValues the values the field gets (null for keys that stand for no value)
   * @return the error, or null if the change may be made
   */
  @Nullable
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<V> newValues, @NotNull Collection<V> oldValues,
    @NotNull ResolvedParameters rp)
  {
    return null;
  }

  /**
   * The text of a key where effects conflict.
   */
  protected String describeConflictValue(@NotNull K key) {
    // keyToValue gives null for a key that stands for no value, so the unknown-value text is used
    // instead.
    V value = keyToValue(key);
    return value == null ? describeUnknownValue(key) : valueToString(value);
  }

  /**
   * Makes the effect that writes the keys into the field; this one sets them as the values of a
   * custom field.
   */
  @NotNull
  protected Response<Effect> keysToEffect(@NotNull Set<K> keys, @NotNull Collection<V> newValues,
    @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    if (customField == null)
      return Response.error("s.ext.effect.generic.field.error.not-supported", field.getName());
    // Keys go to the custom field as their string forms, in set order.
    String[] values = keys.stream().map(String::valueOf).toArray(String[]::new);
    return myProviderHelper.updateIssueEffect(myIssueParameter, mySendNotificationsParameter, myFieldTypeDescriptor, rp,
      () -> createUndo(issue, rp),
      iip -> iip.addCustomFieldValue(customField.getIdAsLong(), values));
  }

  /**
   * The undo effect sets the values the issue holds now, so it must be built before the update
   * runs.
   */
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // Null values from the issue are skipped; only keys of real values go into the undo.
    List<Object> keys = new ArrayList<>();
    for (V value : getIssueValue(issue, rp)) {
      if (value != null)
        keys.add(valueToKey(value));
    }
    // The undo clears add and remove and sets the full old key list, so it restores the values as
    // a whole. With no old values the list is empty and the undo clears the field.
    return new StoredEffect.Builder(rp.getStoredEffect())
      .setParameter(ADD, null)
      .setParameter(REMOVE, null)
      .setParameter(SET, keys)
      .build();
  }

  @NotNull
  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // An absent parameter is null, while an empty list is a real value: an empty set clears the
    // field.
    List<K> set = rp.get(mySetParameter);
    List<K> add = rp.get(myAddParameter);
    List<K> remove = rp.get(myRemoveParameter);
    if (set == null && add == null && remove == null)
      return Response.error("s.ext.effect.error.no-param", SET);

    Collection<V> oldValues = getIssueValue(issue, rp);
    Set<K> oldKeys = new LinkedHashSet<>();
    for (V value : oldValues) {
      if (value != null)
        oldKeys.add(valueToKey(value));
    }
    // Start from set or the current keys, remove, then add. Old [a, b], remove [b], add [b, c]
    // gives [a, b, c]. Set equality ignores order, so a pure reordering counts as no change.
    Set<K> keys = new LinkedHashSet<>(set != null ? set : oldKeys);
    if (remove != null)
      keys.removeAll(remove);
    if (add != null)
      keys.addAll(add);
    // When the field would hold the same values, there is nothing to do.
    if (keys.equals(oldKeys))
      return Response.value(null);

    List<V> newValues = new ArrayList<>(keys.size());
    K unknown = null;
    // Every key adds an entry, null for an unknown key, so validate sees one value per key; the
    // first unknown key is kept for the error.
    for (K key : keys) {
      V value = keyToValue(key);
      if (value == null && unknown == null)
        unknown = key;
      newValues.add(value);
    }
    // Validation runs before the unknown-key check, so its error wins when both apply.
    I18nText error = validate(issue, newValues, oldValues, rp);
    if (error != null)
      return Response.error(error);
    if (unknown != null)
      return Response.error(myBadParamI18nKey, String.valueOf(unknown));
    return keysToEffect(keys, newValues, issue, myFieldTypeDescriptor.resolveField(rp), rp);
  }

  @NotNull
  @Override
  protected I18nText describeEffect(@NotNull ResolvedParameters rp) {
    return describe(rp, "description");
  }

  @Nullable
  @Override
  protected I18nText describeSuccess(@NotNull ResolvedParameters rp) {
    return describe(rp, "success");
  }

  /**
   * Arguments are the field name (custom fields only), the issue key and the change, e.g.
   * "a, b" for a set, "+c, -d" for additions and removals; the key is chosen as for single-value
   * fields, with ".empty" when the field is cleared.
   *
   * @param purpose "description" or "success"
   */
  protected I18nText describe(ResolvedParameters rp, String purpose) {
    // Set keys come first, then removals with "-", then additions with "+": set [a], remove [b],
    // add [c] gives "a, -b, +c".
    List<String> changes = new ArrayList<>();
    List<K> set = rp.get(mySetParameter);
    if (set != null)
      set.forEach(key -> changes.add(describeConflictValue(key)));
    List<K> remove = rp.get(myRemoveParameter);
    if (remove != null)
      remove.forEach(key -> changes.add("-" + describeConflictValue(key)));
    List<K> add = rp.get(myAddParameter);
    if (add != null)
      add.forEach(key -> changes.add("+" + describeConflictValue(key)));
    // With nothing listed (absent parameters or empty lists), the ".empty" key is used and no
    // change argument is passed.
    boolean empty = changes.isEmpty();
    List<String> parameters = new ArrayList<>();
    String key;
    if (myFieldTypeDescriptor.isCustomField()) {
      parameters.add(myFieldTypeDescriptor.getFieldName(rp));
      key = "s.ext.effect.cf." + purpose + (empty ? ".empty" : ".value");
    } else {
      // System fields get a key built from the field id: for id x and "success" it is
      // "s.ext.effect.+x+.success.value".
      key = "s.ext.effect.+" + myFieldTypeDescriptor.getFieldId(rp) + "+." + purpose + (empty ? ".empty" : ".value");
    }
    parameters.add(myIssueParameter.getIssueKey(rp));
    if (!empty)
      parameters.add(String.join(", ", changes));
    return new I18nText(key, parameters.toArray());
  }

  /**
   * The keys stored under one parameter name; absent keys resolve to null.
   */
  private class KeysParameter extends AbstractParameter<List<K>> {
    KeysParameter(String key) {
      super(key);
    }

    @Override
    public Response<List<K>> resolve(StoredEffect effect) {
      // An absent parameter resolves to null, not an empty list, so resolve can tell "no set" from
      // "set to nothing".
      Object raw = effect.getParameters().get(myKey);
      if (raw == null)
        return Response.value(null);
      try {
        // Null keys from parsing are dropped; any runtime failure while parsing becomes the
        // bad-parameter error carrying the raw value.
        return Response.value(parseKeys(effect.getParameters(), myKey).stream().filter(Objects::nonNull)
          .collect(Collectors.toList()));
      } catch (RuntimeException e) {
        return Response.error(myBadParamI18nKey, String.valueOf(raw));
      }
    }

    @Override
    public String describeExistingValue(@NotNull List<K> keys) {
      return keys.stream().map(MultiValueEffectProvider.this::describeConflictValue).collect(Collectors.joining(", "));
    }
  }
}
