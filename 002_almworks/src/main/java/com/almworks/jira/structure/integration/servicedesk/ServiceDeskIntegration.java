package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.compat.servicedesk.ServiceDeskBridge;
import com.almworks.structure.compat.servicedesk4.ServiceDeskBridgeV4;
import com.almworks.jira.structure.extension.generator.grouper.AbstractIssueFunction;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.fugue.Either;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.requesttype.RequestType;
import com.atlassian.servicedesk.api.requesttype.RequestTypeService;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The service desk as the plug-in sees it: request types are items, attributes and groups only while the service
 * desk's plug-in is installed and enabled on the host; its services are asked through the {@link ServiceDeskBridge}.
 */
public class ServiceDeskIntegration {
  /**
   * The key under which the plugin accessor is asked for the service desk's plug-in.
   */
  public static final String SERVICE_DESK_PLUGIN_KEY = "com.atlassian.servicedesk";

  private final PluginAccessor myPluginAccessor;
  /**
   * Always the V4 bridge; every request type query goes through it.
   */
  private final ServiceDeskBridge myBridge = new ServiceDeskBridgeV4();

  public ServiceDeskIntegration(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  /**
   * Asked on each call, so a service desk enabled or disabled later is seen without remaking this
   * object.
   */
  public boolean isPluginAccessible() {
    Plugin plugin = myPluginAccessor.getPlugin(SERVICE_DESK_PLUGIN_KEY);
    // Only the ENABLED state counts; an installed plug-in in any other state is not accessible.
    return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
  }

  /**
   * The request type of the issue, as the current user sees it; null when the issue has none, the service desk is not
   * there or its service fails.
   */
  @Nullable
  public RequestType loadRequestTypeByIssueId(long issueId) {
    if (!isPluginAccessible()) return null;
    // Looked up on each call; null when no such component is available.
    RequestTypeService service = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
    if (service == null) return null;
    // Asked as the current user, as StructureAuth gives it.
    Either<?, PagedResponse<RequestType>> response =
      myBridge.getRequestTypes(service, StructureAuth.getUser(), service.newQueryBuilder().issue(issueId).build());
    // A Left (failed call) is handled like a response with no results.
    List<RequestType> types = response.isRight() ? response.right().get().getResults() : null;
    // An empty result gives null; of several, the first is taken.
    return types == null || types.isEmpty() ? null : types.get(0);
  }

  /** The request type of this id, as the current user sees it; null as in {@link #loadRequestType(int, ApplicationUser)}. */
  @Nullable
  public RequestType loadRequestType(int requestTypeId) {
    return loadRequestType(requestTypeId, StructureAuth.getUser());
  }

  /**
   * The request type of this id as the user sees it; null when the user may not see it, the service desk is not there
   * or its service fails.
   */
  @Nullable
  public RequestType loadRequestType(int requestTypeId, @Nullable ApplicationUser user) {
    if (!isPluginAccessible()) return null;
    RequestTypeService service = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
    if (service == null) return null;
    // The user may be null; it is passed to the bridge as given.
    Either<?, PagedResponse<RequestType>> response =
      myBridge.getRequestTypes(service, user, service.newQueryBuilder().requestType(requestTypeId).build());
    List<RequestType> types = response.isRight() ? response.right().get().getResults() : null;
    return types == null || types.isEmpty() ? null : types.get(0);
  }

  /**
   * The service desk's request type field. The service desk is reached through its request type service only
   * ({@link ServiceDeskBridge}), which names no field, so no field is known as the request type field.
   */
  @Nullable
  public CustomField getRequestTypeField() {
    return null;
  }

  /**
   * Matched by field id; always false while getRequestTypeField() gives null.
   */
  public boolean isRequestTypeField(@Nullable CustomField field) {
    CustomField requestTypeField = getRequestTypeField();
    return field != null && requestTypeField != null && requestTypeField.getId().equals(field.getId());
  }

  /** Grouping by request type needs the request type field ({@link #getRequestTypeField()}). */
  public AbstractIssueFunction<?> getIssueFunction(ItemIdentity empty) {
    // Always throws: there is no request type field to group by.
    throw new IllegalStateException("no service desk request type field");
  }

  /** Whether the issue's request type may be changed from one to another (null: none). */
  public ServiceResult validateUpdate(Issue issue, @Nullable RequestType from, @Nullable RequestType to) {
    // Compared by request type id; a null type stays a null id.
    return validateUpdate(issue, from == null ? null : from.getId(), to == null ? null : to.getId());
  }

  /** Whether the issue's request type may be changed: never without the request type field. */
  public ServiceResult validateUpdate(Issue issue, @Nullable Integer fromId, @Nullable Integer toId) {
    SimpleErrorCollection errors = new SimpleErrorCollection();
    // While no field is known, this error is always added, so no change ever validates.
    if (getRequestTypeField() == null) {
      errors.addErrorMessage("No service desk request type field: the request type of " + issue.getKey() + " is not changed.");
    }
    // The result is valid only when no error was added.
    return new ServiceResultImpl(errors);
  }
}
