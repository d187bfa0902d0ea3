/*
 * Edits a cascading select custom field as a single-value effect whose value is one Option. The
 * "value" parameter is resolved by the item resolver from type-cf-option items, and its label
 * joins the parent and child values. On write, a child option sends its parent's id to the field
 * id and its own id to the ":1" sub-field. A top-level option or null goes only to the field id.
 * Old and new values are compared by option id, and the current value is read with the cascade
 * accessor for the resolved field.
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
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.option.Option;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CascadeCustomFieldEffectProvider extends SingleValueEffectProvider<Option> {
  private final EffectProviderParameter<Option> myValueParameter;

  public CascadeCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(CascadingSelectCFType.class));
    // An item that does not resolve to an Option reports "s.ext.effect.error.no-option", and
    // describeItemValue supplies the display text.
    myValueParameter = addParameter(new ItemResolvingParameter<>(providerHelper.getItemResolver(), "value",
      "com.almworks.jira.structure:type-cf-option", "s.ext.effect.error.no-option",
      Option.class, this::describeItemValue));
  }

  @Override
  public EffectProviderParameter<Option> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Option option,
    @NotNull ResolvedParameters rp)
  {
    // A null option also takes the first branch, since parent is then null.
    Option parent = option == null ? null : option.getParentOption();
    if (parent == null) {
      // Example: a top-level option with id 10 writes only ["10"] to the field id.
      iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp),
        new String[] { La.stringValue().la(JiraFunc.OPTION_ID.la(option)) });
    } else {
      // the child option goes into the ":1" sub-field
      iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp),
        new String[] { La.stringValue().la(JiraFunc.OPTION_ID.la(parent)) });
      // Example: child option 12 under parent 10 writes ["10"] to the field id and ["12"] to the
      // same id with ":1" appended.
      iip.addCustomFieldValue(myFieldTypeDescriptor.getFieldId(rp) + ":1",
        new String[] { La.stringValue().la(JiraFunc.OPTION_ID.la(option)) });
    }
  }

  @Override
  protected Option getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return CustomFieldAccessors.cascadeOptionAccessor(myFieldTypeDescriptor.resolveCustomField(rp)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Option value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setCascadeCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }

  @Override
  protected boolean isEqualToOldValue(Option value, Option oldValue, ResolvedParameters rp) {
    // Options are compared by id, so separate Option objects for the same option are not a change.
    return myProviderHelper.valuesEqualByKey(value, oldValue, Option::getOptionId);
  }

  @NotNull
  private String describeItemValue(@NotNull Option value) {
    // Example: child "Blue" under parent "Color" gives "Color - Blue", and a top-level option
    // gives just its own value.
    Option parent = value.getParentOption();
    if (parent == null) {
      return value.getValue();
    } else {
      return parent.getValue() + " - " + value.getValue();
    }
  }
}
