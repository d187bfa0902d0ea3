/*
 * Edits the system Labels field of an issue, where each label string is both key and value. Keys
 * are read as a multi-value parameter and trimmed into values, and current labels are collected in
 * order without duplicates. keysToEffect does not write through input parameters. It checks the
 * new set with the label service and the edit screen, then builds an effect that sets the labels
 * and registers an undo. Static helpers build stored effects that move one label to another or set
 * a whole list.
 */
package com.almworks.jira.structure.effectprovider.multivalue;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.MultiValueEffectProvider;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.operation.IssueOperations;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LabelsEffectProvider extends MultiValueEffectProvider<String, String> {
  /**
   * Validates and applies the label set on behalf of the current user.
   */
  private final LabelService myLabelService;
  /**
   * Used to check that the labels field is shown on the issue's edit screen.
   */
  private final FieldScreenRendererFactory myFieldScreenRendererFactory;

  public LabelsEffectProvider(@NotNull EffectProviderHelper providerHelper, @NotNull LabelService labelService,
      @NotNull FieldScreenRendererFactory fieldScreenRendererFactory)
  {
    super(providerHelper, providerHelper.field("labels"), "s.ext.effect.error.bad-param");
    myLabelService = labelService;
    myFieldScreenRendererFactory = fieldScreenRendererFactory;
  }

  public static StoredEffect moveEffect(Issue issue, Label from, Label to) {
    return MultiValueEffectProvider.moveEffect("com.almworks.jira.structure:labels-effect-provider", issue, null,
        from == null ? null : from.getLabel(),
        to == null ? null : to.getLabel());
  }

  public static StoredEffect setEffect(Issue issue, Collection<Label> labels) {
    // distinct() drops repeated labels and keeps their first order, so [a, b, a] becomes [a, b].
    return CoreEffects.setIssueLabels(issue, labels.stream().map(Label::getLabel).distinct().collect(Collectors.toList()));
  }

  @NotNull
  @Override
  protected List<String> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameter(parameters, key);
  }

  @NotNull
  @Override
  protected Collection<String> getIssueValue(@NotNull Issue issue, ResolvedParameters rp) {
    // LinkedHashSet keeps the issue's label order and drops any repeats.
    return issue.getLabels().stream().map(Label::getLabel).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Nullable
  @Override
  protected String keyToValue(@NotNull String key) {
    // Trimming makes " urgent " and "urgent" the same label.
    return key.trim();
  }

  @NotNull
  @Override
  protected String valueToKey(@NotNull String value) {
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
    // Any label text is accepted here, because the label service checks the whole set later in
    // keysToEffect.
    return null;
  }

  @NotNull
  @Override
  protected Response<Effect> keysToEffect(@NotNull Set<String> labels, @NotNull Collection<String> newValues,
      @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    final ApplicationUser user = StructureAuth.getUser();

    // Validation comes first because its result, vr, is the object that setLabels applies later.
    // If it is invalid, the service's errors become the response.
    LabelService.SetLabelValidationResult vr = myLabelService.validateSetLabels(user, issue.getId(), labels);
    if (!vr.isValid())
      return Response.error(CommonUtil.asErrorMessage(vr.getErrorCollection()));
    FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.EDIT_ISSUE_OPERATION);
    // The check runs only for an orderable field with a renderer. A field hidden on the edit
    // screen gives an error that names the field and the issue key.
    if (field instanceof OrderableField && renderer != null && !renderer.getFieldScreenRenderLayoutItem((OrderableField) field).isShow(issue))
      return Response.error("s.ext.effect.cf.error.no-value", field.getName(), issue.getKey());

    // The undo is built from the issue and rp when the effect is created. The notification flag
    // for setLabels comes from the resolved send-notifications parameter.
    return myProviderHelper.effectResponse(() -> createUndo(issue, rp),
        () -> myLabelService.setLabels(user, vr, rp.get(mySendNotificationsParameter), true));
  }
}
