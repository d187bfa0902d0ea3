/*
 * Sets a single select custom field to one option chosen by the "value" parameter. That parameter
 * is resolved as an item of the option type and uses the no-option error key when no option is
 * found. Options are compared by option id and are written to the input parameters as that id in
 * text form. No field-type check is added beyond the SelectCFType descriptor.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.JiraFunc;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.effectprovider.parameter.ItemResolvingParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleSelectCustomFieldEffectProvider extends SingleValueEffectProvider<Option> {
  private final EffectProviderParameter<Option> myValueParameter;

  public SingleSelectCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(SelectCFType.class));
    // The parameter is built from the item resolver, the parameter name, the option item type key,
    // the error key, the Option class and the option's value text.
    myValueParameter = addParameter(new ItemResolvingParameter<>(providerHelper.getItemResolver(), "value",
            "com.almworks.jira.structure:type-cf-option", "s.ext.effect.error.no-option", Option.class, Option::getValue));
  }

  @Override
  public EffectProviderParameter<Option> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected boolean isEqualToOldValue(Option value, Option oldValue, ResolvedParameters resolvedParameters) {
    // Equality uses the option id, so two Option objects for the same choice count as unchanged.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Option::getOptionId);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Option value, @NotNull ResolvedParameters resolvedParameters) {
    // The field receives the option id as text. For example, option id 10100 is sent as "10100".
    iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(resolvedParameters), La.stringValue().apply(JiraFunc.OPTION_ID.apply(value)));
  }

  @Override
  protected Option getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters resolvedParameters) {
    // The current option is read from the issue through the option accessor of the resolved field.
    return CustomFieldAccessors.optionAccessor(myFieldTypeDescriptor.resolveCustomField(resolvedParameters)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Option value, @NotNull ResolvedParameters resolvedParameters) {
    return CoreEffects.setSingleSelectCustomField(issue, myFieldTypeDescriptor.resolveCustomField(resolvedParameters), value);
  }
}
