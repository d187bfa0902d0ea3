/*
 * Base loader for attributes of request type items, registered for the service desk request type
 * item type. It yields a value only when the service desk plugin is accessible and the context
 * resolves the item to a RequestType; otherwise the value is undefined. Subclasses compute the
 * actual value.
 */
package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.basic.ItemTypeAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;

public abstract class RequestTypeAttributeLoader<V> extends ItemTypeAttributeLoader<V> {
  private final ServiceDeskIntegration myServiceDeskIntegration;

  public RequestTypeAttributeLoader(ServiceDeskIntegration serviceDeskIntegration, AttributeSpec<V> spec) {
    super(spec, "com.almworks.jira.structure:type-sd-request-type");
    myServiceDeskIntegration = serviceDeskIntegration;
  }

  @Override
  public AttributeValue<V> loadValue(@NotNull ItemIdentity itemId, @NotNull ItemAttributeContext context) {
    // Checked first so that no RequestType lookup happens while the plugin is unavailable.
    if (myServiceDeskIntegration.isPluginAccessible()) {
      RequestType requestType = context.getItem(RequestType.class);
      if (requestType != null) {
        return getValue(requestType, context);
      }
    }
    return AttributeValue.undefined();
  }

  /**
   * Called only with a request type already resolved from the context.
   */
  protected abstract AttributeValue<V> getValue(@NotNull RequestType requestType, @NotNull ItemAttributeContext context);
}
