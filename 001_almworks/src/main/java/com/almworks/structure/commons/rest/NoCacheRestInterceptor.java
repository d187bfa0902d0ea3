package com.almworks.structure.commons.rest;

import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpResponseContext;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * If a REST resource wants to return cache-related headers such as ETag or Cache-Control, they should be handled by
 * that resource's implementation. In other words, this interceptor does not override headers set or not set by
 * REST resources.
 */
public class NoCacheRestInterceptor implements ResourceInterceptor {
  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    // Runs after the resource so that headers the resource set can be inspected.
    invocation.invoke();

    HttpResponseContext responseContext = invocation.getHttpContext().getResponse();
    Response response = responseContext.getResponse();
    // With no response there is nothing to add headers to.
    if (response == null) {
      return;
    }

    Object cacheControl = response.getMetadata().getFirst(HttpHeaders.CACHE_CONTROL);
    Object etag = response.getMetadata().getFirst(HttpHeaders.ETAG);
    // If REST response already encodes any cache-related information, leave it as is
    if (cacheControl != null || (etag != null)) {
      return;
    }

    // The response is rebuilt from the original with NO_CACHE Cache-Control and swapped in.
    Response r = Response.fromResponse(response).cacheControl(AbstractResource.NO_CACHE).build();
    responseContext.setResponse(r);
  }
}
