/*
 * Effect provider for multi-select custom fields, where keys are option ids (Long) and values are
 * Option objects. Keys are parsed from the effect parameters as a list of longs. keyToValue finds
 * options through the OptionsManager, valueToKey maps an option back to its id, and valueToString
 * shows the option's text. Current options are read through a custom field accessor for the field
 * resolved from the parameters. Updates go through the shared custom-field runnable with the id
 * keys, and validate accepts every change.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiSelectCustomFieldEffectProvider extends MultiValueEffectProvider<Long, Option> {
  private final OptionsManager myOptionsManager;

  public MultiSelectCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
    CustomFieldManager customFieldManager, OptionsManager optionsManager)
  {
    super(itemResolver, issueService, customField(MultiSelectCFType.class, customFieldManager), "s.ext.effect.error.no-option");
    myOptionsManager = optionsManager;
  }

  /**
   * Option ids are used as the ids, and a null option becomes null on that side of the move.
   */
  public static StoredEffect moveEffect(Issue issue, CustomField customField, Option from, Option to) {
    return moveEffect(
      "com.almworks.jira.structure:multi-select-custom-field-effect-provider",
      issue, customField,
      from == null ? null : from.getOptionId(),
      to == null ? null : to.getOptionId());
  }

  @NotNull
  @Override
  protected List<Long> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    // Parses the parameter as a list of longs, unlike the string-keyed providers.
    return StructureUtil.getMultiParameterLong(parameters, key);
  }

  @NotNull
  @Override
  protected Collection<Option> getIssueValue(@NotNull Issue issue, ResolvedParameters parameters) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(parameters);
    Collection<Option> options = CustomFieldAccessors.optionsAccessor(customField, (MultiSelectCFType) customField.getCustomFieldType()).la(issue);
    // A null accessor result becomes an empty list, so an unset field reads as having no options.
    return options == null ? Collections.emptyList() : options;
  }

  @Nullable
  @Override
  protected Option keyToValue(@NotNull Long key) {
    // The lookup is by id only, without checking that the option belongs to this field. The result
    // may be null.
    return myOptionsManager.findByOptionId(key);
  }

  @NotNull
  @Override
  protected Long valueToKey(@NotNull Option option) {
    // An option without an id throws NullPointerException here instead of producing a null key.
    return Objects.requireNonNull(option.getOptionId());
  }

  @NotNull
  @Override
  protected String valueToString(@NotNull Option option) {
    return option.getValue();
  }

  @NotNull
  @Override
  protected String describeUnknownValue(@NotNull Long optionId) {
    // Unlike the group provider, the localized message includes the unknown option id.
    return StructureUtil.getTextInCurrentUserLocale("s.ext.effect.multi.field.option", optionId);
  }

  @NotNull
  @Override
  protected Response<RunnableE<StructureException>> keysToRunnable(@NotNull Set<Long> keys,
    @NotNull Collection<Option> newValues, @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    // The option ids (keys) are written, not the Option objects. The cast assumes a custom field.
    return updateIssueCustomFieldRunnable(issue, (CustomField) field, keys, rp);
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<Option> newValues,
    @NotNull Collection<Option> oldValues, @NotNull ResolvedParameters rp)
  {
    return null;
  }
}
