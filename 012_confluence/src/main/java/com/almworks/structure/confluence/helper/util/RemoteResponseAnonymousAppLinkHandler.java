/*
 * Application-link response handler that turns each response into a RemoteResponse of the given
 * class. A response that asks for credentials becomes a ResponseException carrying its status code
 * and text.
 */
package com.almworks.structure.confluence.helper.util;

import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;

public class RemoteResponseAnonymousAppLinkHandler<R> implements ApplicationLinkResponseHandler<RemoteResponse<R>> {
  private final Class<R> myClazz;

  public RemoteResponseAnonymousAppLinkHandler(Class<R> clazz) {
    myClazz = clazz;
  }

  @Override
  public RemoteResponse<R> credentialsRequired(Response response) throws ResponseException {
    // The message includes the status, e.g. "... requested: 401 Unauthorized".
    throw new ResponseException("Credentials required, although Anonymous auth provider requested: " + response.getStatusCode() + " " + response.getStatusText());
    // todo: add URL
  }

  @Override
  public RemoteResponse<R> handle(Response response) throws ResponseException {
    return new RemoteResponse<R>(response, myClazz);
  }
}
