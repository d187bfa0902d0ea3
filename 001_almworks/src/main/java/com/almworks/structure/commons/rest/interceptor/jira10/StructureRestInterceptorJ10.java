/*
 * Connects StructureRestInterceptorCommon to the JAX-RS request and response filter pair. Before
 * the resource runs, the request filter wraps the HTTP method, the URI info and an annotation
 * accessor for the matched resource, and lets the common code decide whether to stop the call with
 * its own response. After the resource runs, the response filter passes the request details and
 * the status and entity to the same common object. Each filter call rebuilds the request details
 * from its context, so the shared common instance is the only state the two phases have in common.
 */
package com.almworks.structure.commons.rest.interceptor.jira10;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.rest.interceptor.InterceptedRequestDetails;
import com.almworks.structure.commons.rest.interceptor.InterceptedResponseDetails;
import com.almworks.structure.commons.rest.interceptor.ResourceAnnotationAccessor;
import com.almworks.structure.commons.rest.interceptor.StructureRestInterceptorCommon;

import java.io.IOException;
import java.lang.annotation.Annotation;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
public class StructureRestInterceptorJ10 implements ContainerRequestFilter, ContainerResponseFilter {
  private final StructureRestInterceptorCommon myInterceptorCommon;
  /**
   * The container injects this for the matched resource; the accessor below keeps a reference to
   * it and reads the method and class only when the common code asks for an annotation.
   */
  @Context
  private ResourceInfo myResourceInfo;

  @Inject
  public StructureRestInterceptorJ10(StructurePluginHelper helper) {
    myInterceptorCommon = new StructureRestInterceptorCommon(helper);
  }

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    Response abortionResponse = myInterceptorCommon.onRequest(createRequestDetails(requestContext), new ResourceAnnotationAccessorJ10(myResourceInfo));
    // A non-null result means the resource must not run; abortWith makes the container send that
    // response instead.
    if (abortionResponse != null) {
      requestContext.abortWith(abortionResponse);
    }
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
    // The request details are built again from the context here rather than kept from the request
    // phase.
    myInterceptorCommon.onResponse(createRequestDetails(requestContext), createResponseDetails(responseContext));
  }

  private InterceptedRequestDetails createRequestDetails(ContainerRequestContext requestContext) {
    UriInfo uriInfo = requestContext.getUriInfo();

    return new InterceptedRequestDetails(requestContext.getMethod(), uriInfo);
  }

  private InterceptedResponseDetails createResponseDetails(ContainerResponseContext responseContext) {
    return new InterceptedResponseDetails(responseContext.getStatus(), responseContext.getEntity());
  }

  private static class ResourceAnnotationAccessorJ10 implements ResourceAnnotationAccessor {
    private final ResourceInfo myResourceInfo;


    private ResourceAnnotationAccessorJ10(ResourceInfo resourceInfo) {
      myResourceInfo = resourceInfo;
    }

    @Override
    public <T extends Annotation> T getMethodAnnotation(Class<T> annotationClass) {
      // Reads the annotation from the reflected resource method; Method.getAnnotation returns null
      // when it is absent.
      return myResourceInfo.getResourceMethod().getAnnotation(annotationClass);
    }

    @Override
    public <T extends Annotation> T getResourceAnnotation(Class<T> annotationClass) {
      // Class.getAnnotation also finds @Inherited annotations from superclasses and returns null
      // when none is present.
      return myResourceInfo.getResourceClass().getAnnotation(annotationClass);
    }
  }
}
