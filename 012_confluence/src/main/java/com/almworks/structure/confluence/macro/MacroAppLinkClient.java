/*
 * Finds Jira application links among those registered with the link service and sends GET requests
 * over them. Both lookups scan the whole link list on each call. AppLinkResponseHandler returns
 * every response unchanged, including ones that require credentials, so callers check the status
 * themselves.
 */
package com.almworks.structure.confluence.macro;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MacroAppLinkClient {

  private final ReadOnlyApplicationLinkService myLinkService;


  public MacroAppLinkClient(ReadOnlyApplicationLinkService linkService) {
    myLinkService = linkService;
  }

  /**
   * The url is a path relative to the link, e.g. GanttMacro's ping path; the JSON Content-Type
   * header is set on every request.
   */
  public Response get(ApplicationLinkRequestFactory factory, String url) throws CredentialsRequiredException, ResponseException {
    ApplicationLinkRequest request = factory.createRequest(Request.MethodType.GET, url);
    request.setHeader("Content-Type", "application/json");
    return request.execute(AppLinkResponseHandler.INSTANCE);
  }

  @NotNull
  public List<ReadOnlyApplicationLink> getJiraLinks() {
    List<ReadOnlyApplicationLink> links = new ArrayList<>();
    for (ReadOnlyApplicationLink link: myLinkService.getApplicationLinks()) {
      if (link.getType() instanceof JiraApplicationType) {
        links.add(link);
      }
    }
    return links;
  }

  @Nullable
  public ReadOnlyApplicationLink getJiraLink(String appLinkId) {
    // A blank id returns null without scanning; otherwise the first Jira link whose id string
    // equals appLinkId wins, and a non-Jira link with the same id is skipped.
    if (StringUtils.isBlank(appLinkId)) return null;
    for (ReadOnlyApplicationLink link: myLinkService.getApplicationLinks()) {
      if (link.getType() instanceof JiraApplicationType && Objects.equals(link.getId().get(), appLinkId)) {
        return link;
      }
    }
    return null;
  }

  /**
   * Stateless, so one shared instance serves all requests; both callbacks hand the raw response
   * back.
   */
  public static class AppLinkResponseHandler implements ApplicationLinkResponseHandler<Response> {
    public static AppLinkResponseHandler INSTANCE = new AppLinkResponseHandler();

    @Override
    public Response credentialsRequired(Response response) {
      return response;
    }

    @Override
    public Response handle(Response response) {
      return response;
    }
  }
}
