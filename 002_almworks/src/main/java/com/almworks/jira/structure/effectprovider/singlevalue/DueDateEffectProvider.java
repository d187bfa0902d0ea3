/*
 * Edits an issue's system due date as a single-value effect. The "dueDate" parameter is parsed by
 * DateParameter with Jira's date field format, and the current value comes from Issue.getDueDate.
 * The same date-picker formatting drives both the comparison and the write. Two dates whose
 * date-picker strings match therefore count as equal, and that string is what the issue input
 * receives.
 */
package com.almworks.jira.structure.effectprovider.singlevalue;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.effectprovider.EffectProviderHelper;
import com.almworks.jira.structure.effectprovider.ResolvedParameters;
import com.almworks.jira.structure.effectprovider.SingleValueEffectProvider;
import com.almworks.jira.structure.effectprovider.parameter.DateParameter;
import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.util.DateFieldFormat;

import java.sql.Timestamp;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DueDateEffectProvider extends SingleValueEffectProvider<Date> {
  private final EffectProviderParameter<Timestamp> myValueParameter;
  /**
   * Kept so that format() renders dates in the same format the parameter was parsed with.
   */
  private final DateFieldFormat myDateFieldFormat;

  public DueDateEffectProvider(EffectProviderHelper providerHelper, DateFieldFormat dateFieldFormat) {
    super(providerHelper, providerHelper.field("duedate"));
    myValueParameter = addParameter(new DateParameter(dateFieldFormat, "dueDate"));
    myDateFieldFormat = dateFieldFormat;
  }

  @Override
  protected EffectProviderParameter<Timestamp> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected StoredEffect createEffect(@NotNull Issue issue, @Nullable Date value, @NotNull ResolvedParameters rp) {
    return CoreEffects.setIssueDueDate(issue, value);
  }

  @Override
  protected Date getValueFromIssue(@NotNull Issue issue, @NotNull ResolvedParameters rp) {
    return issue.getDueDate();
  }

  @Override
  protected boolean isEqualToOldValue(Date value, Date oldValue, ResolvedParameters rp) {
    // Dates are compared by their date-picker strings rather than by Date.equals.
    return myProviderHelper.valuesEqualByKey(value, oldValue, this::format);
  }

  @Override
  protected void updateIssue(@NotNull IssueInputParameters iip, @Nullable Date value,
    @NotNull ResolvedParameters rp)
  {
    // The due date is set as a date-picker string, and null stays null.
    iip.setDueDate(format(value));
  }

  private String format(Date date) {
    // A null date yields null rather than calling the formatter.
    return date == null ? null : myDateFieldFormat.formatDatePicker(date);
  }
}
