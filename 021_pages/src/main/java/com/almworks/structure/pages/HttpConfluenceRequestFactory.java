package com.almworks.structure.pages;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Request.MethodType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A request to a URL relative to the linked Confluence. A String body is sent as it is (an XML-RPC call, as
 * text/xml); any other body is sent as JSON.
 */
public class HttpConfluenceRequestFactory implements ConfluenceRequestFactory {
  private final MethodType myMethod;
  private final String myUrl;
  private final Object myBody;

  public HttpConfluenceRequestFactory(@NotNull MethodType method, @NotNull String url, @Nullable Object body) {
    myMethod = method;
    myUrl = url;
    myBody = body;
  }

  @NotNull
  @Override
  public ApplicationLinkRequest createRequest(@NotNull ApplicationLinkRequestFactory requestFactory) throws CredentialsRequiredException {
    ApplicationLinkRequest request = requestFactory.createRequest(myMethod, myUrl);
    // A String is checked first, so a String body always goes raw as text/xml and never through
    // setEntity. With a null body, no Content-Type is set.
    if (myBody instanceof String) {
      request.setHeader("Content-Type", "text/xml; charset=UTF-8");
      request.setRequestBody((String) myBody);
    } else if (myBody != null) {
      request.setHeader("Content-Type", "application/json");
      request.setEntity(myBody);
    }
    // Accept is set on every request, because XML-RPC calls answer in XML and REST calls in JSON.
    request.setHeader("Accept", "application/json, text/xml");
    return request;
  }

  @Override
  public String toString() {
    // Only the method and URL are shown; the body is left out of the description.
    return myMethod + " " + myUrl;
  }
}
