/*
 * A Jersey 1 resource interceptor that runs the resource method first and then, if the shared
 * cluster helper yields a metadata cookie, replaces the produced response with a copy that carries
 * the cookie. It does the same job as the JAX-RS filter variant, but it works by swapping the
 * response held in the invocation's HTTP context.
 */
package com.almworks.structure.commons.rest.interceptor.jira9;

import com.almworks.structure.commons.rest.interceptor.DCRestInterceptorCommon;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpResponseContext;

import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

public class DCRestInterceptorJ9 implements ResourceInterceptor {
    private final DCRestInterceptorCommon myInterceptorCommon;

    public DCRestInterceptorJ9(ClusterManager clusterManager) {
      myInterceptorCommon = new DCRestInterceptorCommon(clusterManager);
    }

    @Override
    public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
      // The resource runs before the cookie is made, so the cookie goes onto whatever response the
      // method produced; if invoke throws, the cookie step is skipped.
      invocation.invoke();
      NewCookie cookie = myInterceptorCommon.createDCMetaCookie();
      if (cookie != null) {
        HttpResponseContext responseContext = invocation.getHttpContext().getResponse();
        // Response.fromResponse copies the status, entity and headers into a builder, so the
        // cookie is added on top of the existing response.
        Response.ResponseBuilder builder = Response.fromResponse(responseContext.getResponse());
        builder.cookie(cookie);
        responseContext.setResponse(builder.build());
      }
    }
}
