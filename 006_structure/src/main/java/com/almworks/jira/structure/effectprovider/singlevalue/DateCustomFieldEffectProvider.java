/*
 * Supplies single-value effects that set a date custom field. The new value comes from the "value"
 * date parameter as a Timestamp, and the current value is read through a date accessor. The custom
 * field is resolved from the resolved parameters on each call rather than held. Both the equality
 * check and the issue update first pass the new value through maybeAdjustDateValue, which shifts
 * the time to UTC for Portfolio target date fields that require it.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.StructureDateTimeService;
import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.DateParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.almworks.structure.commons.portfolio.PortfolioIntegration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.DateFieldFormat;

import java.sql.Timestamp;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateCustomFieldEffectProvider extends SingleValueEffectProvider<Date> {
  private final EffectProviderParameter<Timestamp> myValueParameter;

  public DateCustomFieldEffectProvider(EffectProviderHelper providerHelper, DateFieldFormat dateFieldFormat) {
    // The field descriptor is limited to custom fields of the DateCFType type.
    super(providerHelper, providerHelper.customField(DateCFType.class));
    myValueParameter = addParameter(new DateParameter(dateFieldFormat, "value"));
  }

  @Override
  public EffectProviderParameter<Timestamp> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected Date getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return CustomFieldAccessors.dateAccessor(myFieldTypeDescriptor.resolveCustomField(rp)).la(issue);
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Date value, @NotNull ResolvedParameters rp) {
    // The stored effect keeps the value unshifted; the UTC adjustment is applied only when
    // comparing or writing.
    return CoreEffects.setDateCustomField(issue, myFieldTypeDescriptor.resolveCustomField(rp), value);
  }

  @Override
  protected boolean isEqualToOldValue(Date value, Date oldValue, ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    // The new value is shifted before comparing, so it is compared in the same form that
    // updateIssue writes.
    value = maybeAdjustDateValue(value, customField);
    // Values are equal when the field renders them to the same string.
    return myProviderHelper.valuesEqualByStringRepresentation(value, oldValue, customField);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Date value, @NotNull ResolvedParameters rp) {
    CustomField customField = myFieldTypeDescriptor.resolveCustomField(rp);
    value = maybeAdjustDateValue(value, customField);
    iip.addCustomFieldValue(customField.getId(), myProviderHelper.getCustomFieldStoredValue(value, customField));
  }

  /**
   * Returns the value unchanged when it is null, when the field is not a target date field, or
   * when no UTC shift is required. Otherwise it builds a new Date from the epoch millis corrected
   * from the JVM time zone to UTC, leaving the argument untouched.
   */
  private Date maybeAdjustDateValue(Date value, CustomField customField) {
    if (value == null || !PortfolioIntegration.isTargetDateField(customField) || !PortfolioIntegration.isTargetFieldUTCShiftRequired())
      return value;
    return new Date(StructureDateTimeService.getTimestampCorrectionFunctionFromJVMTZ(TimeZone.getTimeZone("UTC"))
      .applyAsLong(value.getTime()));
  }
}
