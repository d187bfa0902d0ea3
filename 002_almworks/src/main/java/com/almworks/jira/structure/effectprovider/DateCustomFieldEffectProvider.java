/*
 * Handles date-only custom fields on top of the shared date provider. Undo captures the field's
 * current value through the date accessor, and values are shown with the injected date field
 * format.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.DateFieldFormat;

import java.sql.Timestamp;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateCustomFieldEffectProvider extends AbstractDateCustomFieldEffectProvider<DateCFType> {
  private final DateFieldFormat myDateFieldFormat;

  public DateCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
                                       CustomFieldManager fieldManager, DateFieldFormat dateFieldFormat) {
    super(itemResolver, issueService, fieldManager, DateCFType.class);
    myDateFieldFormat = dateFieldFormat;
  }

  @Override
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull CustomField customField, ResolvedParameters rp) {
    // Read before the change so the undo effect restores the prior date.
    final Date oldValue = CustomFieldAccessors.dateAccessor(customField).la(issue);
    return CoreEffects.setDateCustomField(issue, customField, oldValue);
  }

  @Override
  protected String getCustomFieldDisplayedValue(Timestamp value, CustomField customField) {
    // A null value displays as null. Otherwise DateFieldFormat.format renders it.
    return value == null ? null : myDateFieldFormat.format(value);
  }
}
