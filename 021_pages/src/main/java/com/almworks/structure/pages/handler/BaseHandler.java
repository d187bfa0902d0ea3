/*
 * Turns a Confluence application-link HTTP response into a ConfluenceResponse holding the result
 * type a subclass chooses. handle reads the body once and sends any status of 300 or more to the
 * error path. Lower statuses go to the subclass's getResult. credentialsRequired skips the body
 * and returns a credentials error carrying the current user key and the authorisation URI.
 * Subclasses can replace the HTTP error through the buildError hook.
 */
package com.almworks.structure.pages.handler;

import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.structure.commons.rest.RestUtil;
import com.almworks.structure.pages.ConfluenceConnector;
import com.almworks.structure.pages.ConfluenceResponse;
import com.almworks.structure.pages.error.ConfluenceBaseError;
import com.almworks.structure.pages.error.ConfluenceCredentialsError;
import com.almworks.structure.pages.error.ConfluenceHttpError;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.AuthorisationURIGenerator;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

import org.jetbrains.annotations.NotNull;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic class for all request handlers. Handles credentials-required and error cases, on success, calls
 * {@link #getResult(String)} method to parse the response body and return the data.
 */
public abstract class BaseHandler<T> implements ApplicationLinkResponseHandler<ConfluenceResponse<T>> {
  private static final Logger logger = LoggerFactory.getLogger(BaseHandler.class);
  /**
   * Source of the authorisation URI placed in every credentials error.
   */
  protected final AuthorisationURIGenerator myUriGenerator;

  public BaseHandler(@NotNull AuthorisationURIGenerator uriGenerator) {
    myUriGenerator = uriGenerator;
  }

  @Override
  public ConfluenceResponse<T> credentialsRequired(Response response) throws ResponseException {
    return credentialsRequired();
  }

  /**
   * Needs no HTTP response, so it can also be called directly wherever a credentials error is
   * wanted.
   */
  public ConfluenceResponse<T> credentialsRequired() {
    logger.debug("credentials required");
    return ConfluenceResponse.<T>error(
            new ConfluenceCredentialsError(StructureAuth.getUserKey(), myUriGenerator.getAuthorisationURI()));
  }

  @Override
  public ConfluenceResponse<T> handle(Response response) throws ResponseException {
    String body = ConfluenceConnector.getResponseBodyAsString(response);
    if (logger.isDebugEnabled()) {
      logger.debug("received " + RestUtil.debugAbbreviate(body));
    }
    if (response.getStatusCode() >= 300) {
      // Stays null when the error body is not a JSON object; for example, an HTML 404 page gives
      // ConfluenceHttpError(404, statusText, null) after a warning is logged.
      MapObject entity = null;
      try {
        entity = new MapObject(new JSONObject(body));
      } catch (JSONException e) {
        logger.warn("Cannot parse error body. It's probably not in JSON format: " + RestUtil.debugAbbreviate(body));
      }
      // The raw body is passed along with the parsed entity so overrides can inspect error text
      // that is not JSON.
      return ConfluenceResponse.error(buildError(response.getStatusCode(), response.getStatusText(), entity, body));
    }
    return getResult(body);
  }

  @NotNull
  protected ConfluenceBaseError buildError(int statusCode, String statusText, MapObject entity, String body) {
    return new ConfluenceHttpError(statusCode, statusText, entity);
  }

  @NotNull
  public abstract ConfluenceResponse<T> getResult(@NotNull String body) throws ResponseException;
}
