/*
 * Effect provider for label custom fields, where label strings serve as both keys and values. Keys
 * are taken from the effect parameters as a list and trimmed. The current labels are read through
 * a custom field accessor for the field resolved from the parameters, then gathered into an
 * insertion-ordered set. Updates go through the shared custom-field runnable with the label keys,
 * not through LabelService, and validate accepts every change. The static helpers build a move
 * effect for a single label and a set effect for a whole collection.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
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
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.label.Label;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiLabelsCustomFieldEffectProvider extends MultiValueEffectProvider<String, String> {

  public MultiLabelsCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
    CustomFieldManager customFieldManager)
  {
    super(itemResolver, issueService, customField(LabelsCFType.class, customFieldManager), "s.ext.effect.error.bad-param");
  }

  /**
   * Label text is used as the id, and a null label on either side becomes null.
   */
  public static StoredEffect moveEffect(Issue issue, CustomField customField, Label from, Label to) {
    return moveEffect(
      "com.almworks.jira.structure:multi-labels-custom-field-effect-provider",
      issue, customField,
      from == null ? null : from.getLabel(),
      to == null ? null : to.getLabel());
  }

  public static StoredEffect setEffect(Issue issue, CustomField customField, Collection<Label> labels) {
    // The LinkedHashSet removes duplicate labels and keeps first-occurrence order, so a, b, a
    // becomes [a, b].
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
    // The field is resolved from the parameters on each call, so one provider serves every label
    // custom field.
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    Collection<Label> labels = CustomFieldAccessors.labelsAccessor(customField, (LabelsCFType) customField.getCustomFieldType()).la(issue);
    if (labels == null)
      return Collections.emptyList();
    // Building a set collapses repeated labels while keeping the field's order.
    return labels.stream().map(Label::getLabel).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Nullable
  @Override
  protected String keyToValue(@NotNull String key) {
    // Trimming means " x " and "x" are treated as one label. The result is never null.
    return key.trim();
  }

  @NotNull
  @Override
  protected String valueToKey(@NotNull String s) {
    return s;
  }

  @NotNull
  @Override
  protected String valueToString(@NotNull String s) {
    return s;
  }

  @NotNull
  @Override
  protected String describeUnknownValue(@NotNull String key) {
    // Unknown labels are described by their trimmed text, matching keyToValue.
    return key.trim();
  }

  @NotNull
  @Override
  protected Response<RunnableE<StructureException>> keysToRunnable(@NotNull Set<String> keys,
    @NotNull Collection<String> vals, @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    // The trimmed keys are written and vals is not used. The cast assumes the field is a custom
    // field.
    return updateIssueCustomFieldRunnable(issue, (CustomField) field, keys, rp);
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<String> newValues,
    @NotNull Collection<String> oldValues, @NotNull ResolvedParameters rp)
  {
    // No type check is done here, unlike the multi-group provider.
    return null;
  }
}
