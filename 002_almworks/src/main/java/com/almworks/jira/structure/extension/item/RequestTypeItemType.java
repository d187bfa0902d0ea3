/*
 * Exposes service desk request types as items through a ServiceDeskIntegration obtained once from
 * its supplier in the constructor. Items are handled as raw Objects and cast to RequestType
 * wherever their data is read, so each item this type works with must be a RequestType returned by
 * loadRequestType.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegration;
import com.almworks.jira.structure.integration.servicedesk.ServiceDeskIntegrationSupplier;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.requesttype.RequestType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequestTypeItemType implements StructureItemType, ExprEnabledStructureItemType {

  private final ServiceDeskIntegration myServiceDeskIntegration;

  public RequestTypeItemType(ServiceDeskIntegrationSupplier sdIntegrationSupplier) {
    myServiceDeskIntegration = sdIntegrationSupplier.get();
  }

  @Nullable
  @Override
  public Object accessItem(@NotNull ItemIdentity itemId) {
    // The identity's long id is narrowed to an int by Util.toInt before the lookup.
    return myServiceDeskIntegration.loadRequestType(Util.toInt(itemId.getLongId()));
  }

  @Override
  public boolean isVisible(@NotNull Object item, @Nullable ApplicationUser user) {
    // Visibility needs both an accessible integration and a second, user-specific load of the same
    // request type that returns a result.
    return myServiceDeskIntegration.isPluginAccessible() &&
            myServiceDeskIntegration.loadRequestType(((RequestType) item).getId(), user) != null;
  }

  @NotNull
  @Override
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Object item, @NotNull String field, ExprFieldContext context) {
    final RequestType type = (RequestType) item;

    switch (field) {
      case "name":
        final String name = type.getName();
        return ExprValue.of(name);

      case "issuetype":
        // The numeric issue type id is turned into the string form issue type identities take, so
        // 10001 becomes "10001".
        String issueTypeId = Long.toString(type.getIssueTypeId());
        return ExprValue.of(CoreIdentities.issueType(issueTypeId));

      case "description":
        return ExprValue.of(type.getDescription());

      case "helptext":
        return ExprValue.of(type.getHelpText());

      default:
        return ExprValue.undefined();
      }
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Object item) {
    return ((RequestType) item).getName();
  }
}
