/*
 * Runs the resource method and then, when NoCacheRestInterceptorCommon judges the response headers
 * to need it, replaces the response with a copy that carries the shared NO_CACHE Cache-Control
 * value. The class has no fields.
 */
package com.almworks.structure.commons.rest.interceptor.jira9;

import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.commons.rest.interceptor.NoCacheRestInterceptorCommon;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpResponseContext;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.Response;

public class NoCacheRestInterceptorJ9 implements ResourceInterceptor {

  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    invocation.invoke();
    HttpResponseContext responseContext = invocation.getHttpContext().getResponse();
    Response response = responseContext.getResponse();
    // A null response is left alone. The decision is made from the metadata headers the resource
    // has already set.
    if (response != null && NoCacheRestInterceptorCommon.shouldAddNoCache(response.getMetadata())) {
      Response r = Response.fromResponse(response).cacheControl(AbstractResource.NO_CACHE).build();
      responseContext.setResponse(r);
    }
  }
}
