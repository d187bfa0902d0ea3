/*
 * Lets an effect set a ScriptRunner single issue picker custom field on an issue to one issue
 * picked through the "value" parameter. The field descriptor accepts any custom field type.
 * resolve therefore narrows it to single issue pickers before handing over to the base resolve.
 * The remaining overrides read, compare, record and write the picked issue, and each one resolves
 * the field again from the same resolved parameters.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.Effect;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.IssueParameter;
import com.almworks.jira.structure.extension.ScriptRunnerUtil;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptRunnerSingleIssuePickerEffectProvider extends SingleValueEffectProvider<Issue> {
  private final EffectProviderParameter<Issue> myValueParameter;

  public ScriptRunnerSingleIssuePickerEffectProvider(EffectProviderHelper providerHelper) {
    // Passing the CustomFieldType base class lets the descriptor accept any custom field, so the
    // ScriptRunner-specific type check has to happen in resolve instead.
    super(providerHelper, providerHelper.customField(CustomFieldType.class));
    myValueParameter = addParameter(new IssueParameter(providerHelper.getItemResolver(), "value", true));
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(resolvedParameters);
    // A field of the wrong type ends here with an error carrying the field's name and id, and no
    // effect is built for it.
    if (!ScriptRunnerUtil.isSingleIssuePickerCustomField(customField.getCustomFieldType())) {
      return Response.error("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", customField.getName(), customField.getId());
    }
    // Only fields that pass the issue picker check reach the base resolve.
    return super.resolve(issue, resolvedParameters);
  }

  @Override
  protected EffectProviderParameter<Issue> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected Issue getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    return ScriptRunnerUtil.getValueFromIssue(issue, myFieldTypeDescriptor.resolveCustomField(resolvedParameters));
  }

  @Override
  protected boolean isEqualToOldValue(Issue value, Issue oldValue, ResolvedParameters resolvedParameters) {
    // Two issues count as the same value when their ids match, not when they are the same object.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Issue::getId);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Issue value, @NotNull ResolvedParameters resolvedParameters) {
    // The field is resolved again here rather than cached, so it always follows the current
    // resolved parameters.
    return ScriptRunnerUtil.setIssuePickerCustomField(issue, myFieldTypeDescriptor.resolveCustomField(resolvedParameters), value);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Issue value, @NotNull ResolvedParameters resolvedParameters) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(resolvedParameters);
    // The helper turns the picked issue into the form this field stores, and that form is what the
    // input parameters receive under the field id.
    iip.addCustomFieldValue(customField.getId(), myProviderHelper.getCustomFieldStoredValue(value, customField));
  }
}
