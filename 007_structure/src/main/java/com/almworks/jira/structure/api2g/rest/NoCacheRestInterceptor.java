/*
 * Resource interceptor that adds no-cache headers to responses that set no caching policy of their
 * own.
 */
package com.almworks.jira.structure.api2g.rest;

import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpResponseContext;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.fromResponse;

public class NoCacheRestInterceptor implements ResourceInterceptor {
  public void intercept(MethodInvocation methodInvocation) throws IllegalAccessException, InvocationTargetException {
    // The resource method runs first; if it throws, the exception propagates and no header is
    // added.
    methodInvocation.invoke();
    HttpResponseContext rc = methodInvocation.getHttpContext().getResponse();
    Response response = rc.getResponse();
    if (response != null) {
      Object cc = response.getMetadata().getFirst("Cache-Control");
      Object etag = response.getMetadata().getFirst("ETag");
      // A response that already has a Cache-Control or ETag header is left as is; otherwise it is
      // copied with the shared NO_CACHE control and put back into the context.
      if (cc == null && etag == null) {
        response = fromResponse(response).cacheControl(AbstractResource.NO_CACHE).build();
        rc.setResponse(response);
      }
    }
  }
}
