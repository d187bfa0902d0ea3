/*
 * Base class for single-value custom field effect providers whose value is an item found through
 * the item resolver. The constructor builds one parameter under the key "value", and
 * getValueParameter returns that same parameter. The superclass therefore resolves the effect's
 * value through ItemTypeResolvingParameter.resolve. Subclasses supply the item type, the message
 * key used when no item is found, and describeItemValue for display text.
 */
package com.almworks.jira.structure.effectprovider;

import com.almworks.jira.structure.api.effect.StoredEffect;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.util.Response;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;

import org.jetbrains.annotations.NotNull;

abstract class ItemTypeResolvingEffectProvider<C extends CustomFieldType<?, V>, V> extends SingleValueCustomFieldEffectProvider<C, V> {
  private final String myItemType;
  private final String myNoValueMessageKey;
  private final EffectProviderParameter<V> myItemTypeValueParameter;

  ItemTypeResolvingEffectProvider(ItemResolver itemResolver, IssueService issueService, CustomFieldManager customFieldManager,
    Class<C> cfTypeClass, Class<V> valueClass, String itemType, String noValueMessageKey)
  {
    super(itemResolver, issueService, customFieldManager, cfTypeClass, valueClass);
    myItemType = itemType;
    myNoValueMessageKey = noValueMessageKey;
    // This parameter object is the one handed back by getValueParameter, so it must be set here
    // before any resolution.
    myItemTypeValueParameter = addParameter(new ItemTypeResolvingParameter("value"));
  }

  @NotNull
  protected abstract String describeItemValue(@NotNull V item);

  @Override
  protected EffectProviderParameter<V> getValueParameter() {
    return myItemTypeValueParameter;
  }

  protected class ItemTypeResolvingParameter extends UpdateIssueEffectProvider.AbstractParameter<V> {
    protected ItemTypeResolvingParameter(String key) {
      super(key);
    }

    @Override
    public Response<V> resolve(StoredEffect effect) {
      Object newValue = effect.getParameters().get(myKey);
      if (newValue == null)
        return Response.value(null);
      String stringId = newValue instanceof String ? (String) newValue : null;
      long longId = (newValue instanceof Number ? ((Number) newValue).longValue() : 0);
      ItemIdentity itemId;
      try {
        itemId = Util.itemId(myItemType, longId, stringId);
      } catch (IllegalArgumentException e) {
        // Util.itemId rejecting the type and id pair becomes a bad-param error naming the
        // parameter key.
        return Response.error("s.ext.effect.error.bad-param", myKey);
      }
      V item = myItemResolver.resolveItem(itemId, myValueClass);
      if (item == null)
        return Response.error(myNoValueMessageKey, stringId == null ? longId : stringId);
      return Response.value(item);
    }

    @Override
    protected String describeExistingValue(@NotNull V value) {
      return describeItemValue(value);
    }
  }
}
