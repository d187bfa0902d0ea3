/*
 * Edits a date-time custom field as a single-value effect. The "value" parameter is parsed by
 * DateTimeParameter with a COMPLETE-style formatter taken from the factory. The current value is
 * read through the date accessor for the custom field resolved from the parameters. Old and new
 * values count as equal when the helper finds their string forms equal for that field. The new
 * value is written as the field's stored string form.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.DateTimeParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Timestamp;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateTimeCustomFieldEffectProvider extends SingleValueEffectProvider<Date> {
  /**
   * Typed as Timestamp, a subclass of Date, so the parsed value fits a provider whose value type
   * is Date.
   */
  private final EffectProviderParameter<Timestamp> myValueParameter;

  public DateTimeCustomFieldEffectProvider(
    EffectProviderHelper providerHelper,
    DateTimeFormatterFactory formatterFactory)
  {
    super(providerHelper, providerHelper.customField(DateTimeCFType.class));
    // The formatter is built once here and owned by the parameter, which uses it to read the
    // "value" parameter.
    DateTimeFormatter timestampFormatter = formatterFactory.formatter().withStyle(DateTimeStyle.COMPLETE);
    myValueParameter = addParameter(new DateTimeParameter(timestampFormatter, "value"));
  }


  @Override
  public EffectProviderParameter<Timestamp> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected Date getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    // The custom field is resolved from rp on each call, because which field is edited depends on
    // the resolved parameters.
    return CustomFieldAccessors.dateAccessor(myFieldTypeDescriptor.resolveCustomField(rp)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Date value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setDateTimeCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }

  @Override
  protected boolean isEqualToOldValue(Date value, Date oldValue, ResolvedParameters rp) {
    // Equality follows the field's string form rather than Date.equals.
    return myProviderHelper.valuesEqualByStringRepresentation(value, oldValue,
      myFieldTypeDescriptor.resolveCustomField(rp));
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Date value, @NotNull ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    // The stored-form string is wrapped in a one-element array under the resolved field's id.
    iip.addCustomFieldValue(customField.getId(), new String[] { myProviderHelper.getCustomFieldStoredValue(value, customField) });
  }
}
