/*
 * Adapts the generic multi-value effect provider to multi-select custom fields, with numeric
 * option IDs as keys and Jira Option objects as values. Keys parsed from effect parameters become
 * options through the OptionsManager. The issue's current options are read through a custom field
 * accessor. Options map back to IDs for storage and to their text for messages. The static
 * moveEffect builds a stored effect that swaps one option for another on an issue.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Effect provider for multi select custom field.
 */
public class MultiSelectCustomFieldEffectProvider extends MultiValueEffectProvider<Long, Option> {

  private final OptionsManager myOptionsManager;

  public MultiSelectCustomFieldEffectProvider(EffectProviderHelper providerHelper, OptionsManager optionsManager) {
    // The descriptor accepts only multi-select custom fields, which the cast in getIssueValue
    // relies on; the i18n key is handed to the base class as its bad-parameter message.
    super(providerHelper, providerHelper.customField(MultiSelectCFType.class), "s.ext.effect.error.no-option");
    myOptionsManager = optionsManager;
  }

  public static StoredEffect moveEffect(Issue issue, CustomField customField, Option from, Option to) {
    return moveEffect("com.almworks.jira.structure:multi-select-custom-field-effect-provider",
      issue, customField, (from == null) ? null : from.getOptionId(), (to == null) ? null : to.getOptionId());
  }

  @Override
  @NotNull
  protected List<Long> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameterLong(parameters, key);
  }

  @Override
  @NotNull
  protected Collection<Option> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    Collection<Option> options = CustomFieldAccessors
      .optionsAccessor(customField, (MultiSelectCFType) customField.getCustomFieldType()).la(issue);
    // An unset field yields an empty list, so callers never receive null.
    return options == null ? Collections.emptyList() : options;
  }

  @Override
  @Nullable
  protected Option keyToValue(@NotNull Long key) {
    // Returns null when no option has this ID.
    return myOptionsManager.findByOptionId(key);
  }

  @Override
  protected @NotNull Long valueToKey(@NotNull Option value) {
    // Throws NullPointerException if the option has no ID, since a null key cannot be stored.
    return Objects.requireNonNull(value.getOptionId());
  }

  @Override
  protected @NotNull String valueToString(@NotNull Option value) {
    return value.getValue();
  }

  @Override
  protected @NotNull String describeUnknownValue(@NotNull Long key) {
    // The message carries the raw ID, because no option text exists for a key that did not
    // resolve.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.option", key);
  }

  @Override
  @Nullable
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<Option> newValues,
    @NotNull Collection<Option> oldValues, @NotNull ResolvedParameters rp)
  {
    // Multi-select options need no extra checks, so validation always passes.
    return null;
  }
}
