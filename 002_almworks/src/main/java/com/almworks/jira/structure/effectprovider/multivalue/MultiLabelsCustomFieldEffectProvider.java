/*
 * Edits a labels custom field on an issue, where each label string is both key and value. Keys are
 * read as a multi-value parameter and trimmed into values. Current labels are read from the
 * resolved field through an accessor, in order and without duplicates, and a missing value counts
 * as empty. validate accepts every value, and no keysToEffect override appears here. Static
 * helpers build stored effects that move one label to another or set a whole collection.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.label.Label;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiLabelsCustomFieldEffectProvider extends MultiValueEffectProvider<String, String> {
  public MultiLabelsCustomFieldEffectProvider(@NotNull EffectProviderHelper providerHelper) {
    // The provider targets any custom field of the labels type, and the field is chosen later from
    // the resolved parameters.
    super(providerHelper, providerHelper.customField(LabelsCFType.class), "s.ext.effect.error.bad-param");
  }

  public static StoredEffect moveEffect(Issue issue, CustomField customField, Label from, Label to) {
    return MultiValueEffectProvider.moveEffect("com.almworks.jira.structure:multi-labels-custom-field-effect-provider", issue, customField,
        from == null ? null : from.getLabel(),
        to == null ? null : to.getLabel());
  }

  public static StoredEffect setEffect(Issue issue, CustomField customField, Collection<Label> labels) {
    // LinkedHashSet drops repeated labels and keeps their first order, so [a, b, a] becomes [a,
    // b].
    return CoreEffects.setCustomFieldLabels(issue, customField,
        labels.stream().map(Label::getLabel).collect(Collectors.toCollection(LinkedHashSet::new)));
  }

  @NotNull
  @Override
  protected List<String> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameter(parameters, key);
  }

  @NotNull
  @Override
  protected Collection<String> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    // The target field comes from rp, and its type is cast to LabelsCFType to build the accessor.
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    Collection<Label> labels = CustomFieldAccessors.labelsAccessor(customField, (LabelsCFType) customField.getCustomFieldType())
        .la(issue);
    // An issue with no labels in this field gives an empty list, not null.
    if (labels == null)
      return Collections.emptyList();
    return labels.stream().map(Label::getLabel).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Nullable
  @Override
  protected String keyToValue(@NotNull String key) {
    // Trimming makes " x " and "x" the same label, and describeUnknownValue trims in the same way.
    return key.trim();
  }

  @NotNull
  @Override
  protected String valueToKey(@NotNull String value) {
    // Identity mapping, because the label text is both the stored key and the value.
    return value;
  }

  @NotNull
  @Override
  protected String valueToString(@NotNull String value) {
    return value;
  }

  @NotNull
  @Override
  protected String describeUnknownValue(@NotNull String key) {
    return key.trim();
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<String> newValues, @NotNull Collection<String> oldValues,
      @NotNull ResolvedParameters rp)
  {
    // Assume all labels are valid
    return null;
  }
}
