/*
 * Runs a REST resource method, then adds a no-cache Cache-Control header to its response unless
 * the response already sets Cache-Control or an ETag.
 */
package com.almworks.jira.structure.rest;

import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpResponseContext;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.Response;

public class NoCacheRestInterceptor implements ResourceInterceptor {
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    // The resource must run first so that there is a response to inspect.
    invocation.invoke();
    HttpResponseContext responseContext = invocation.getHttpContext().getResponse();
    Response response = responseContext.getResponse();
    if (response != null) {
      Object cacheControl = response.getMetadata().getFirst("Cache-Control");
      Object etag = response.getMetadata().getFirst("ETag");
      if (cacheControl == null && etag == null) {
        // Rebuilds the response from the original, keeping its status, entity and headers, and
        // adds only the cache control.
        Response r = Response.fromResponse(response).cacheControl(AbstractResource.NO_CACHE).build();
        responseContext.setResponse(r);
      }
    }
  }
}
