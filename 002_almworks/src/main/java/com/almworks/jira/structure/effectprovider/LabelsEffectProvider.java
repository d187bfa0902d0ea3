/*
 * Effect provider for the issue's system labels field, where each label string is both the key and
 * the value. Label keys are read from the effect parameters as a multi-valued list and trimmed.
 * The labels already on the issue are gathered into an insertion-ordered set. keysToRunnable does
 * not use the generic custom-field update. It validates the label set with LabelService, refuses
 * when the labels field is hidden on the issue's edit screen, and returns a runnable that applies
 * the validated result. The static helpers build move and set effects from Label objects.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.api.util.RunnableE;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.Response;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.label.LabelService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.Field;
import com.atlassian.jira.issue.fields.FieldManager;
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
  private final LabelService myLabelService;
  private final FieldScreenRendererFactory myFieldScreenRendererFactory;

  public LabelsEffectProvider(ItemResolver itemResolver, IssueService issueService, FieldManager fieldManager,
    LabelService labelService, FieldScreenRendererFactory fieldScreenRendererFactory)
  {
    super(itemResolver, issueService, field("labels", fieldManager), "s.ext.effect.error.bad-param");
    myLabelService = labelService;
    myFieldScreenRendererFactory = fieldScreenRendererFactory;
  }

  /**
   * Label text is used as the id, and a null label becomes null. The custom field is null because
   * labels are a system field.
   */
  public static StoredEffect moveEffect(Issue issue, Label from, Label to) {
    return moveEffect(
      "com.almworks.jira.structure:labels-effect-provider",
      issue, null,
      from == null ? null : from.getLabel(),
      to == null ? null : to.getLabel());
  }

  public static StoredEffect setEffect(Issue issue, Collection<Label> labels) {
    // distinct drops repeated labels and keeps first-occurrence order, so labels a, b, a give [a,
    // b].
    return CoreEffects.setIssueLabels(issue,
      labels.stream().map(Label::getLabel).distinct().collect(Collectors.toList()));
  }

  @NotNull
  @Override
  protected List<String> parseKeys(@NotNull Map<String, Object> parameters, @NotNull String key) {
    return StructureUtil.getMultiParameter(parameters, key);
  }

  @NotNull
  @Override
  protected Collection<String> getIssueValue(@NotNull Issue issue, ResolvedParameters parameters) {
    // The LinkedHashSet keeps the issue's label order and collapses repeats.
    return issue.getLabels().stream().map(Label::getLabel).collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Nullable
  @Override
  protected String keyToValue(@NotNull String key) {
    // Trimming means " urgent " and "urgent" name the same label. The result is never null here.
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
    // Unknown labels are described by their trimmed text, the same way keyToValue normalises them.
    return key.trim();
  }

  @NotNull
  @Override
  protected Response<RunnableE<StructureException>> keysToRunnable(@NotNull Set<String> keys,
    @NotNull Collection<String> newValues, @NotNull Issue issue, @NotNull Field field, @NotNull ResolvedParameters rp)
  {
    // The same user is used for validation and for the later setLabels call inside the runnable.
    ApplicationUser user = StructureAuth.getUser();
    LabelService.SetLabelValidationResult vr = myLabelService.validateSetLabels(user, issue.getId(), keys);
    // Validation errors turn into an error response before any change is made.
    if (!vr.isValid())
      return Response.error(CommonUtil.asErrorMessage(vr.getErrorCollection()));
    FieldScreenRenderer renderer = myFieldScreenRendererFactory.getFieldScreenRenderer(issue, IssueOperations.EDIT_ISSUE_OPERATION);
    // The hidden-field check runs only when the field is orderable and a renderer was found. If
    // either condition fails, the check is skipped and the update goes ahead.
    if (field instanceof OrderableField && renderer != null &&
      ! renderer.getFieldScreenRenderLayoutItem((OrderableField) field).isShow(issue))
      return Response.error("s.ext.effect.cf.error.no-value", field.getName(), issue.getKey());
    // The runnable reuses the validation result vr, so the labels it applies are exactly the ones
    // validated above. The send-notifications flag comes from the resolved parameters.
    return Response.value(() -> myLabelService.setLabels(user, vr, rp.get(mySendNotificationsParameter), true));
  }

  @Nullable
  @Override
  protected I18nText validate(@NotNull Issue issue, @NotNull Collection<String> newValues,
    @NotNull Collection<String> oldValues, @NotNull ResolvedParameters rp)
  {
    // No extra check happens here; label validation takes place in keysToRunnable through
    // LabelService.
    return null;
  }
}
