/*
 * Supplies single-value effects that set a ScriptRunner single issue picker custom field to an
 * issue. resolve first checks that the resolved field really has the single issue picker type and
 * that ScriptRunner does not report it read-only for this issue, and returns an error for either
 * case. Only then does it hand over to the base resolution. Reading, building the stored effect
 * and writing the input parameters go through ScriptRunnerUtil or the provider helper, with the
 * field resolved from the parameters each time, and values are compared by issue id.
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
import com.almworks.jira.structure.integration.scriptrunner.ScriptRunnerIntegration;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScriptRunnerSingleIssuePickerEffectProvider extends SingleValueEffectProvider<Issue> {
  private final EffectProviderParameter<Issue> myValueParameter;
  private final ScriptRunnerIntegration myScriptRunnerIntegration;

  public ScriptRunnerSingleIssuePickerEffectProvider(EffectProviderHelper providerHelper, ScriptRunnerIntegration scriptRunnerIntegration) {
    // The descriptor accepts any custom field type, so the picker type is checked in resolve
    // instead.
    super(providerHelper, providerHelper.customField(CustomFieldType.class));
    myValueParameter = addParameter(new IssueParameter(providerHelper.getItemResolver(), "value", true));
    myScriptRunnerIntegration = scriptRunnerIntegration;
  }

  @Override
  protected Response<Effect> resolve(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);

    // A field of another type is rejected with an error naming the field and its id.
    if(!ScriptRunnerUtil.isSingleIssuePickerCustomField(customField.getCustomFieldType())) {
      return Response.error("s.ext.gen.grouper.issuefield.block.custom.wrong-cf-type", customField.getName(),  customField.getId());
    }

    // The read-only check is made per issue and field, so one field can be editable on some issues
    // and not on others.
    if(myScriptRunnerIntegration.isFieldReadonly(issue.getId(), customField.getId())) {
      return Response.error("s.ext.effect.error.field.readonly", customField.getName());
    }
    
    // The base resolution runs only after both checks have passed.
    return super.resolve(issue, rp);
  }

  @Override
  protected EffectProviderParameter<Issue> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected Issue getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return ScriptRunnerUtil.getValueFromIssue(issue, myFieldTypeDescriptor.resolveCustomField(rp));
  }

  @Override
  protected boolean isEqualToOldValue(Issue value, Issue oldValue, ResolvedParameters rp) {
    // Two Issue objects for the same issue count as equal because only their ids are compared.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Issue::getId);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Issue value, @NotNull ResolvedParameters rp) {
    return ScriptRunnerUtil.setIssuePickerCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Issue value, @NotNull ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    // The picked issue is converted into the field's stored form by the helper before it is added.
    iip.addCustomFieldValue(customField.getId(), myProviderHelper.getCustomFieldStoredValue(value, customField));
  }
}
