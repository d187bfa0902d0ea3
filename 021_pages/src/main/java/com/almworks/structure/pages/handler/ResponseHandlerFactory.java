/*
 * Creates a response handler tied to a given authorisation URI generator, so callers can choose
 * how responses are parsed without building handlers themselves.
 */
package com.almworks.structure.pages.handler;

import com.almworks.structure.pages.ConfluenceResponse;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.AuthorisationURIGenerator;

import org.jetbrains.annotations.NotNull;

public interface ResponseHandlerFactory<T> {
  @NotNull
  ApplicationLinkResponseHandler<ConfluenceResponse<T>> getHandler(@NotNull AuthorisationURIGenerator uriGenerator);
}
