/*
 * Lets an effect set a numeric Jira custom field. The "value" parameter is resolved from a stored
 * effect into a Double and compared with the issue's current value by their stored string forms.
 * The new value is then either written into issue input parameters or packed into a new stored
 * effect. Every hook resolves the custom field from the resolved parameters, and the inner
 * parameter class uses the descriptor and helper of its enclosing provider.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.AbstractParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumberCustomFieldEffectProvider extends SingleValueEffectProvider<Double> {
  /**
   * Registered through addParameter in a field initializer, which Java runs after the superclass
   * constructor and before this class's constructor body.
   */
  private final EffectProviderParameter<Double> myValueParameter = addParameter(new NumberParameter("value"));

  public NumberCustomFieldEffectProvider(EffectProviderHelper providerHelper) {
    super(providerHelper, providerHelper.customField(NumberCFType.class));
  }

  @Override
  public EffectProviderParameter<Double> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected boolean isEqualToOldValue(Double value, Double oldValue, ResolvedParameters rp) {
    // Two values count as equal when the helper finds their string forms for this field the same,
    // rather than by Double equality.
    return myProviderHelper.valuesEqualByStringRepresentation(value, oldValue, myFieldTypeDescriptor.resolveCustomField(rp));
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Double value, @NotNull ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    // The field takes a one-element string array holding the value in the field's stored format; a
    // null value is passed to the helper unchanged.
    iip.addCustomFieldValue(customField.getId(), new String[] {myProviderHelper.getCustomFieldStoredValue(value, customField)});
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Double value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setNumberCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }

  @Override
  protected Double getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return CustomFieldAccessors.numberAccessor(myFieldTypeDescriptor.resolveCustomField(rp)).la(issue);
  }

  /**
   * Non-static inner class, so resolve and describe can reach the outer provider's field
   * descriptor and helper.
   */
  private class NumberParameter extends AbstractParameter<Double> {
    public NumberParameter(String key) {
      super(key);
    }

    @Override
    public Response<Double> resolve(StoredEffect effect) {
      // A Number is used as is, so an Integer 3 becomes 3.0; a missing entry resolves to a null
      // value rather than to an error.
      Object newValue = effect.getParameters().get(myKey);
      if (newValue instanceof Number)
        return Response.value(((Number) newValue).doubleValue());
      if (newValue == null)
        return Response.value(null);
      // Any other object is read as a single string parameter: "2.5" parses to 2.5, while an empty
      // string or text such as "abc" falls through to the error below.
      String value = StructureUtil.getSingleParameter(effect.getParameters(), myKey);
      if (value != null && value.length() > 0) {
        try {
          return Response.value(Double.parseDouble(value));
        } catch (NumberFormatException e) {
          // fallthrough
        }
      }
      return Response.error("s.ext.effect.error.bad-param", myKey);
    }

    @Override
    public String describe(Double value, StoredEffect effect, ResolvedParameters rp) {
      // With no value, the effect's raw single parameter text is shown; without a resolvable
      // field, Double.toString is used, so 2.5 shows as "2.5".
      if (value == null)
        return getSingleParameter(effect);
      CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
      if (customField == null)
        return value.toString();
      else
        return myProviderHelper.getCustomFieldStoredValue(value, customField);
    }
  }
}
