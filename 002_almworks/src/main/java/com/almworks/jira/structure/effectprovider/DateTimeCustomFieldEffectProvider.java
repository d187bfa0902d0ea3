/*
 * Handles date-time custom fields on top of the shared date provider. Undo captures the field's
 * current value through the date accessor. Values are shown with a COMPLETE-style date-time
 * formatter, localized to the logged-in user each time a value is displayed.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.CoreEffects;
import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.util.CustomFieldAccessors;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Timestamp;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class DateTimeCustomFieldEffectProvider extends AbstractDateCustomFieldEffectProvider<DateTimeCFType> {
  private final DateTimeFormatter myTimestampFormatter;

  public DateTimeCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
                                           CustomFieldManager fieldManager, DateTimeFormatterFactory formatterFactory) {
    super(itemResolver, issueService, fieldManager, DateTimeCFType.class);
    // The styled formatter is built once. User-specific settings are applied later, per call,
    // through forLoggedInUser.
    myTimestampFormatter = formatterFactory.formatter().withStyle(DateTimeStyle.COMPLETE);
  }

  @Override
  protected StoredEffect createUndo(@NotNull Issue issue, @NotNull CustomField customField, ResolvedParameters rp) {
    // Read before the change so the undo effect restores the prior date-time.
    final Date oldValue = CustomFieldAccessors.dateAccessor(customField).la(issue);
    return CoreEffects.setDateTimeCustomField(issue, customField, oldValue);
  }

  @Override
  protected String getCustomFieldDisplayedValue(Timestamp value, CustomField customField) {
    if (value == null) {
      return null;
    }
    // The Timestamp is converted to a plain Date with the same millisecond value before it is
    // formatted for the current user.
    return myTimestampFormatter.forLoggedInUser().format(new Date(value.getTime()));
  }
}
