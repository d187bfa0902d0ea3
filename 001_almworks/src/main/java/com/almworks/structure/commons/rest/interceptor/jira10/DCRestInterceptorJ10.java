/*
 * A JAX-RS response filter that, after a resource produces its response, asks the shared cluster
 * helper for a metadata cookie and, when it gets one, adds it as a Set-Cookie header. The cookie
 * rules live in DCRestInterceptorCommon; this class only plugs that helper into the container's
 * filter API.
 */
package com.almworks.structure.commons.rest.interceptor.jira10;

import com.almworks.structure.commons.rest.interceptor.DCRestInterceptorCommon;
import com.atlassian.jira.cluster.ClusterManager;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.ext.Provider;

@Provider
public class DCRestInterceptorJ10 implements ContainerResponseFilter {
  private final DCRestInterceptorCommon myInterceptorCommon;

  @Inject
  public DCRestInterceptorJ10(ClusterManager clusterManager) {
    myInterceptorCommon = new DCRestInterceptorCommon(clusterManager);
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
    NewCookie cookie = myInterceptorCommon.createDCMetaCookie();
    // The helper may return null; the response then goes out without the extra header.
    if (cookie != null) {
      responseContext.getHeaders().add("Set-Cookie", cookie);
    }
  }
}
