/*
 * Base for effects that set one field of one issue to a single value. Subclasses supply the value
 * parameter and say how to read, write and record the field. resolve compares the requested value
 * with the issue's current value and, when they differ, hands an updater and an undo builder to
 * the provider helper. Descriptions pick an i18n key from four things: custom or system field,
 * success, empty value and conflicts. optimize collapses effects per issue and field.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.effectprovider.parameter.BooleanParameter;
import com.almworks.jira.structure.effectprovider.parameter.ConflictsParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base class for single-value field providers.
 */
public abstract class SingleValueEffectProvider<V> extends UpdateIssueEffectProvider implements ConflictSupportingEffectProvider {
  public static final String CUSTOM_FIELD_VALUE_PARAMETER_KEY = "value";
  /**
   * Decides whether the target is a custom or a system field, which changes the description
   * arguments, the i18n keys and the grouping in optimize.
   */
  protected final FieldTypeDescriptor myFieldTypeDescriptor;
  /**
   * Holds alternative values recorded for the effect; they appear as text in descriptions and as a
   * select in the HTML description.
   */
  protected final ConflictsParameter myConflictsParameter;
  protected final BooleanParameter mySendNotificationsParameter;

  public SingleValueEffectProvider(EffectProviderHelper providerHelper, FieldTypeDescriptor fieldTypeDescriptor) {
    super(providerHelper);
    myFieldTypeDescriptor = fieldTypeDescriptor;
    myConflictsParameter = addParameter(new ConflictsParameter());
    mySendNotificationsParameter = addParameter(new BooleanParameter("sendNotifications"));
    // Called after both parameters are registered, so the descriptor sees the provider with its
    // conflicts and notification parameters already added.
    fieldTypeDescriptor.init(this);
  }

  /**
   * The parameter holding the requested value; its key also names the value in stored effects and
   * in system-field i18n keys.
   */
  protected abstract EffectProviderParameter<? extends V> getValueParameter();

  protected abstract V getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp);

  protected abstract StoredEffect createEffect(@NotNull Issue issue, @Nullable V value, @NotNull ResolvedParameters rp);

  protected abstract void updateIssue(@NotNull IssueInputParameters inputParameters, @Nullable V value, @NotNull ResolvedParameters rp);

  /**
   * The undo is an effect of the same kind that writes back the value the issue has when this is
   * called; e.g. a priority of Low before setting High gives an undo that sets Low.
   */
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return createEffect(issue, getValueFromIssue(issue, rp), rp);
  }

  /**
   * Hook for subclasses whose values need a looser comparison; by default two nulls count as
   * equal, so clearing an already empty field is a no-op.
   */
  protected boolean isEqualToOldValue(V value, V oldValue, ResolvedParameters rp) {
    return Objects.equals(value, oldValue);
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    V value = rp.get(getValueParameter());
    V oldValue = getValueFromIssue(issue, rp);
    // A value already in place yields a null effect rather than an error, so nothing is written
    // and no undo is produced.
    if (isEqualToOldValue(value, oldValue, rp)) {
      return Response.value(null);
    }
    // The lambdas capture issue, value and rp; the helper decides when to build the undo and when
    // to fill the input parameters.
    return myProviderHelper.updateIssueEffect(myIssueParameter, mySendNotificationsParameter, myFieldTypeDescriptor, rp,
        () -> createUndo(issue, rp),
        iip -> updateIssue(iip, value, rp));
  }

  @Override
  protected I18nText describeSuccess(ResolvedParameters rp) {
    return describe(true, rp);
  }

  @Override
  protected I18nText describeEffect(ResolvedParameters rp) {
    return describe(false, rp);
  }

  private I18nText describe(boolean success, ResolvedParameters rp) {
    String valueText = rp.describe(getValueParameter());
    List<Object> conflictsList = rp.get(myConflictsParameter);
    String conflictsText = myConflictsParameter.describeConflicts(conflictsList, getValueParameter());
    // A null description of the value counts as an empty value: it selects the .empty key variants
    // and adds no value argument.
    boolean empty = valueText == null;
    boolean conflicts = conflictsText != null;
    List<String> parameters = new ArrayList<>();
    // Argument order must match the message keys: field name (custom fields only), issue key,
    // value, then conflicts text.
    if (myFieldTypeDescriptor.isCustomField()) {
      parameters.add(myFieldTypeDescriptor.getFieldName(rp));
    }
    parameters.add(myIssueParameter.getIssueKey(rp));
    if (!empty) {
      parameters.add(valueText);
    }
    // Success messages never carry conflicts, only descriptions do; e.g. a custom field, value
    // High, conflicts present and not success gives [field name, issue key, High, conflicts text]
    // with key cf.conflict.value.
    if (!success && conflicts) {
      parameters.add(conflictsText);
    }
    return new I18nText(getI18nKey(success, empty, conflicts), parameters.toArray());
  }

  private String getI18nKey(boolean success, boolean empty, boolean conflicts) {
    // Custom fields share one key set that takes the field name as an argument; system fields get
    // keys built around their value parameter key.
    if (myFieldTypeDescriptor.isCustomField()) {
      return success
          ? (empty ? "s.ext.effect.cf.success.empty" : "s.ext.effect.cf.success.value")
          : (conflicts ? (empty ? "s.ext.effect.cf.conflict.empty" : "s.ext.effect.cf.conflict.value")
              : (empty ? "s.ext.effect.cf.description.empty" : "s.ext.effect.cf.description.value")
            );
    } else {
      String valueKey = getValueParameter().getKey();
      // Success ignores the conflicts flag; otherwise the conflicts flag chooses the conflict keys
      // over the description keys.
      return success
          ? ("s.ext.effect.+" + valueKey + (empty ? "+.success.empty" : "+.success.value"))
          : (conflicts ? ("s.ext.effect.+" + valueKey + (empty ? "+.conflict.empty" : "+.conflict.value"))
              : ("s.ext.effect.+" + valueKey + (empty ? "+.description.empty" : "+.description.value"))
            );
    }
  }

  @Override
  @NotNull
  public String getDescriptionHTML(@NotNull StoredEffect effect, @NotNull I18nText descriptionText) {
    List<Object> conflicts = myConflictsParameter.resolve(effect).getValue();
    if (conflicts != null && !conflicts.isEmpty()) {
      // Uses the plain description.value key, because the conflicts text is replaced here by a
      // select built from the conflicts.
      String descriptionKey = getI18nKey(false, false, false);
      // One slot per leading description argument (field name for custom fields, then issue key)
      // plus a last slot for the select; e.g. a system field gives [encoded issue key, select].
      Object[] args = new Object[myFieldTypeDescriptor.isCustomField() ? 3 : 2];
      for (int i = 0; i < args.length-1; i++) {
        args[i] = myProviderHelper.htmlEncode(descriptionText.getArguments()[i]);
      }
      EffectProviderParameter<?> valueParameter = getValueParameter();
      Object value = effect.getParameters().get(valueParameter.getKey());
      // The select shows the stored value as the current choice among the conflicts, and its data
      // attribute carries the value parameter key.
      args[args.length-1] = myConflictsParameter.createSelectHTML(
          Collections.singletonList(value), conflicts, String.format("class=\"s-aui-select2\" data-effect-parameter=\"%s\"", valueParameter.getKey()),
          o -> formatConflictValue(myConflictsParameter.describeSingleConflictValue(o, valueParameter)));
      return myProviderHelper.getAsHTMLWithConflicts(descriptionKey, args);
    } else {
      return myProviderHelper.htmlEncode(descriptionText);
    }
  }

  /**
   * Hook for subclasses to reformat each conflict option's text before it goes into the select;
   * returns the text unchanged by default.
   */
  protected String formatConflictValue(String value) {
    return value;
  }

  @Override
  @NotNull
  public List<StoredEffect> optimize(@NotNull List<StoredEffect> effects) {
    String valueKey = getValueParameter().getKey();
    List<EffectProviderParameter<?>> parameters = new ArrayList<>();
    parameters.add(myIssueParameter);
    // Custom-field effects are also grouped by field, so effects on different custom fields of one
    // issue are optimized separately; the helper reduces each group on the value key.
    if (myFieldTypeDescriptor.isCustomField()) {
      parameters.add(Objects.requireNonNull(myFieldTypeDescriptor.getFieldParameter()));
    }
    return myProviderHelper.optimizeGrouped(effects, parameters, group -> myProviderHelper.optimizeSingleValuedGroup(group, valueKey));
  }
}
