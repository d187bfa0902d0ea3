package com.almworks.structure.pages;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.pages.error.ConfluenceBaseError;
import com.almworks.structure.pages.error.ConfluenceCredentialsError;
import com.almworks.structure.pages.handler.ResponseHandlerFactory;
import com.almworks.structure.pages.handler.RestResponseHandler;
import com.almworks.structure.pages.handler.XmlRpcResponseHandler;
import com.almworks.structure.pages.settings.IntegrationSettings;
import com.almworks.structure.pages.settings.IntegrationSettings.AuthChannel;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.auth.Anonymous;
import com.atlassian.sal.api.net.Request.MethodType;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests to Confluence over the application link of an integration: REST calls (JSON answers) and XML-RPC
 * calls. A failure comes back as the response's error, never thrown. The SYSTEM channel goes without the
 * user's credentials, the USER channel as the current user.
 */
public class ConfluenceConnector {
  private static final Logger logger = LoggerFactory.getLogger(ConfluenceConnector.class);
  /**
   * Every XML-RPC call posts to this resource.
   */
  private static final String RPC_RESOURCE = "/rpc/xmlrpc";

  private final ApplicationLinksHelper myLinksHelper;

  public ConfluenceConnector(ApplicationLinksHelper linksHelper) {
    myLinksHelper = linksHelper;
  }

  /**
   * Reads the body as UTF-8, whatever the platform's default charset; an empty body gives "".
   */
  public static String getResponseBodyAsString(Response response) throws ResponseException {
    try (InputStream stream = response.getResponseBodyAsStream()) {
      // A missing stream gives "".
      return stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // Read failures reach callers as the same exception type as other response failures.
      throw new ResponseException(e);
    }
  }

  @NotNull
  public ConfluenceResponse<MapObject> executeGetSystem(@NotNull IntegrationSettings settings, @NotNull String url) {
    // SYSTEM channel, and failures are logged as warnings.
    return executeGet(settings, url, AuthChannel.SYSTEM, false);
  }

  @NotNull
  public ConfluenceResponse<MapObject> executeGet(@NotNull IntegrationSettings settings, @NotNull String url,
    @NotNull AuthChannel channel, boolean skipErrorController)
  {
    return execute(new HttpConfluenceRequestFactory(MethodType.GET, url, null), settings, channel, RestResponseHandler.FACTORY,
      skipErrorController);
  }

  /**
   * Posts the XML-RPC method call.
   */
  @NotNull
  public ConfluenceResponse<MapObject> executeRpc(@NotNull IntegrationSettings settings, @NotNull String methodCall,
    @NotNull AuthChannel channel, boolean skipErrorController)
  {
    return execute(new HttpConfluenceRequestFactory(MethodType.POST, RPC_RESOURCE, methodCall), settings, channel,
      XmlRpcResponseHandler.FACTORY, skipErrorController);
  }

  /**
   * @param skipErrorController true when the caller reports the failure itself (e.g. checking a connection
   *   being set up); then a failure is not logged here
   */
  @NotNull
  public <T> ConfluenceResponse<T> execute(@NotNull ConfluenceRequestFactory requestFactory, @NotNull IntegrationSettings settings,
    @NotNull AuthChannel channel, @NotNull ResponseHandlerFactory<T> handlerFactory, boolean skipErrorController)
  {
    ConfluenceResponse<T> response = doExecute(requestFactory, settings, channel, handlerFactory);
    // A failure is only logged here; the response goes back either way.
    if (!response.isOk()) {
      String message = requestFactory + " to " + settings + " failed: " + response.getError();
      // Debug only when the caller reports the failure itself, so it doesn't show up twice at warn
      // level.
      if (skipErrorController) logger.debug(message);
      else logger.warn(message);
    }
    return response;
  }

  @NotNull
  private <T> ConfluenceResponse<T> doExecute(ConfluenceRequestFactory requestFactory, IntegrationSettings settings,
    AuthChannel channel, ResponseHandlerFactory<T> handlerFactory)
  {
    // Looked up on every request, so a link that is removed or no longer leads to Confluence fails
    // at once.
    ReadOnlyApplicationLink link = myLinksHelper.getConfluence(settings.getApplicationId()).getOrNull();
    if (link == null) {
      return ConfluenceResponse.error(new ConfluenceBaseError("No application link to Confluence " + settings.getApplicationId()));
    }
    // USER goes as the current user; any other channel is anonymous.
    ApplicationLinkRequestFactory linkRequests = channel == AuthChannel.USER
      ? link.createAuthenticatedRequestFactory() : link.createAuthenticatedRequestFactory(Anonymous.class);
    try {
      // The handler comes from the same link request factory as the request.
      return requestFactory.createRequest(linkRequests).execute(handlerFactory.getHandler(linkRequests));
    } catch (CredentialsRequiredException e) {
      // The error carries the current user and the URI where access can be granted.
      return ConfluenceResponse.error(new ConfluenceCredentialsError(StructureAuth.getUserKey(), e.getAuthorisationURI()));
    } catch (ResponseException e) {
      // Other response failures keep only the message.
      return ConfluenceResponse.error(new ConfluenceBaseError(e.getMessage()));
    }
  }
}
