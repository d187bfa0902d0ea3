/*
 * Sets a single-valued custom field of an issue to one target item, or clears the field. The
 * target identity is resolved to a value of the given class. If it resolves to nothing, the
 * context is blocked with the configured localized message. Subclasses can veto through
 * validateValue or validateEmpty, which accept by default. They can also change how the field is
 * written by overriding the two-argument updateIssueParameters.
 */
package com.almworks.jira.structure.extension.generator.grouper;

import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;

import org.jetbrains.annotations.NotNull;

class SingleCustomFieldEffect<T> extends CustomFieldEffect {
  private final ItemIdentity myTargetItemId;
  private final Class<T> myValueClass;
  private final String myNoValueI18nKey;

  public SingleCustomFieldEffect(ItemResolver itemResolver, IssueService issueService,
    CustomFieldManager customFieldManager, long issueId, @NotNull String fieldId,
    ItemIdentity targetItemId, Class<T> valueClass, String noValueI18nKey)
  {
    super(itemResolver, issueService, customFieldManager, issueId, fieldId);
    myTargetItemId = targetItemId;
    myValueClass = valueClass;
    myNoValueI18nKey = noValueI18nKey;
  }

  /**
   * A true return means the parameters were written. A false return means the field was left
   * untouched.
   */
  @Override
  protected boolean updateIssueParameters(@NotNull Issue issue, @NotNull CustomField field, @NotNull IssueInputParameters iip,
    @NotNull StructureGenerator.EffectContext context)
  {
    T value = null;
    // A null target means the field is to be cleared, so only validateEmpty is consulted and value
    // stays null.
    if (myTargetItemId != null) {
      value = myItemResolver.resolveItem(myTargetItemId, myValueClass);
      if (value == null) {
        context.block(StructureUtil.getTextInCurrentUserLocale(myNoValueI18nKey));
        return false;
      }
      if (!validateValue(issue, value, context))
        return false;
    } else if (!validateEmpty(issue, field, context))
      return false;

    updateIssueParameters(iip, value);
    return true;
  }

  protected boolean validateEmpty(@NotNull Issue issue, @NotNull CustomField field, @NotNull StructureGenerator.EffectContext context) {
    return true;
  }

  protected boolean validateValue(@NotNull Issue issue, @NotNull T value, @NotNull StructureGenerator.EffectContext context) {
    return true;
  }

  protected void updateIssueParameters(IssueInputParameters iip, T value) {
    // Writes the identity, not the resolved value. A string id is written as is, and a long id as
    // decimal text, so 10200 becomes "10200". An identity that is neither adds nothing.
    if (myTargetItemId == null)
      iip.addCustomFieldValue(myFieldId, (String) null);
    else if (myTargetItemId.isStringId())
      iip.addCustomFieldValue(myFieldId, myTargetItemId.getStringId());
    else if (myTargetItemId.isLongId())
      iip.addCustomFieldValue(myFieldId, String.valueOf(myTargetItemId.getLongId()));
  }
}
