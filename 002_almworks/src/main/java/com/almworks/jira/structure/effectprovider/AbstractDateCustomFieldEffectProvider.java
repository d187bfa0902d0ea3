/*
 * Applies a stored effect that sets a date-typed custom field on an issue, where the effect stores
 * the value as epoch milliseconds. The nested parameter turns that number into a Timestamp. The
 * single-value superclass then compares it with the field's current value through valueEquals.
 * setFieldValue writes the field's stored string form into the issue input parameters. Concrete
 * subclasses supply the undo effect and the displayed format.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.util.Response;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;

import java.sql.Timestamp;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDateCustomFieldEffectProvider<C extends CustomFieldType> extends SingleValueCustomFieldEffectProvider<C, Timestamp> {
  /**
   * Registered through addParameter under the key "value" while the field initializes, so it is
   * resolved together with the provider's other parameters.
   */
  private final EffectProviderParameter<Timestamp> myValueParameter = addParameter(new CustomFieldDateTimestampParameter("value"));

  public AbstractDateCustomFieldEffectProvider(ItemResolver itemResolver, IssueService issueService,
                                               CustomFieldManager fieldManager, Class<C> cfType) {
    super(itemResolver, issueService, fieldManager, cfType, Timestamp.class);
  }

  @Override
  protected boolean valueEquals(Timestamp timestamp, Object oldValue, ResolvedParameters rp) {
    // The identity check also makes two nulls equal.
    if (timestamp == oldValue)
      return true;
    // A non-Timestamp old value never matches. Otherwise the comparison goes through
    // stringRepresentationEquals, not millisecond equality.
    return oldValue instanceof Timestamp && stringRepresentationEquals(timestamp, ((Timestamp) oldValue), rp);
  }

  @Override
  public EffectProviderParameter<Timestamp> getValueParameter() {
    return myValueParameter;
  }

  @Override
  protected void setFieldValue(@NotNull IssueInputParameters iip, @NotNull CustomField customField, @NotNull Timestamp timestamp) {
    iip.addCustomFieldValue(customField.getId(), new String[]{ getCustomFieldStoredValue(timestamp, customField)});
  }

  protected class CustomFieldDateTimestampParameter extends AbstractParameter<Timestamp> {
    CustomFieldDateTimestampParameter(String key) {
      super(key);
    }

    @Override
    public Response<Timestamp> resolve(StoredEffect effect) {
      // A missing parameter resolves to a null Timestamp, not an error response.
      final Long value = getSingleParameterLong(effect);
      return Response.value(value == null ? null : new Timestamp(value));
    }

    @Override
    public String describe(Timestamp timestamp, StoredEffect effect, ResolvedParameters rp) {
      if (timestamp == null) {
        // With no resolved timestamp, the raw stored parameter text is shown as it is.
        return getSingleParameter(effect);
      }
      CustomField customField = rp.get(myCustomFieldParameter);
      // Falls back to Timestamp.toString when the custom field parameter did not resolve.
      return customField == null ? timestamp.toString() : getCustomFieldDisplayedValue(timestamp, customField);
    }
  }
}
