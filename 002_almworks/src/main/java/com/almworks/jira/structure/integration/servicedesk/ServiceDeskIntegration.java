package com.almworks.jira.structure.integration.servicedesk;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.structure.compat.servicedesk.ServiceDeskBridge;
import com.almworks.structure.compat.servicedesk4.ServiceDeskBridgeV4;
import com.atlassian.fugue.Either;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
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
  public static final String SERVICE_DESK_PLUGIN_KEY = "com.atlassian.servicedesk";

  private final PluginAccessor myPluginAccessor;
  private final ServiceDeskBridge myBridge = new ServiceDeskBridgeV4();

  public ServiceDeskIntegration(PluginAccessor pluginAccessor) {
    myPluginAccessor = pluginAccessor;
  }

  public boolean isPluginAccessible() {
    Plugin plugin = myPluginAccessor.getPlugin(SERVICE_DESK_PLUGIN_KEY);
    return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
  }

  /**
   * The request type of the issue, as the current user sees it; null when the issue has none, the service desk is not
   * there or its service fails.
   */
  @Nullable
  public RequestType loadRequestTypeByIssueId(long issueId) {
    if (!isPluginAccessible()) return null;
    RequestTypeService service = ComponentAccessor.getOSGiComponentInstanceOfType(RequestTypeService.class);
    if (service == null) return null;
    Either<?, PagedResponse<RequestType>> response =
      myBridge.getRequestTypes(service, StructureAuth.getUser(), service.newQueryBuilder().issue(issueId).build());
    List<RequestType> types = response.isRight() ? response.right().get().getResults() : null;
    return types == null || types.isEmpty() ? null : types.get(0);
  }
}
