/*
 * Connects StructureRestInterceptorCommon to the Jersey 1 resource interceptor chain. Within one
 * intercept call it builds the request details and asks the common code whether to abort. It then
 * either runs the resource or installs the abort response, and after either branch it reports the
 * resulting status and entity to onResponse. The annotation accessor reads annotations from
 * Jersey's model of the invoked method and of its declaring resource.
 */
package com.almworks.structure.commons.rest.interceptor.jira9;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.commons.rest.interceptor.InterceptedRequestDetails;
import com.almworks.structure.commons.rest.interceptor.InterceptedResponseDetails;
import com.almworks.structure.commons.rest.interceptor.ResourceAnnotationAccessor;
import com.almworks.structure.commons.rest.interceptor.StructureRestInterceptorCommon;
import com.atlassian.plugins.rest.common.interceptor.MethodInvocation;
import com.atlassian.plugins.rest.common.interceptor.ResourceInterceptor;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpResponseContext;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;

import javax.ws.rs.core.Response;

public class StructureRestInterceptorJ9 implements ResourceInterceptor {
  private final StructureRestInterceptorCommon myInterceptorCommon;

  public StructureRestInterceptorJ9(StructurePluginHelper helper) {
    myInterceptorCommon = new StructureRestInterceptorCommon(helper);
  }

  @Override
  public void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException {
    InterceptedRequestDetails request = createRequestDetails(invocation);
    // The same request object is passed later to onResponse, so both phases see identical request
    // details.
    Response abortionResponse = myInterceptorCommon.onRequest(request, new ResourceAnnotationAccessorJ9(invocation));
    // When the call is aborted, invoke is never called; the abort response is set directly on the
    // response context, so it takes the place of the resource's result.
    if (abortionResponse == null) {
      invocation.invoke();
    } else {
      invocation.getHttpContext().getResponse().setResponse(abortionResponse);
    }
    // Runs on both branches, so the response hook also sees aborted responses; if invoke throws,
    // this line is not reached.
    myInterceptorCommon.onResponse(request, createResponseDetails(invocation));
  }

  private InterceptedRequestDetails createRequestDetails(MethodInvocation invocation) {
    HttpContext httpContext = invocation.getHttpContext();
    String method = httpContext.getRequest().getMethod();
    return new InterceptedRequestDetails(method, httpContext.getUriInfo());
  }

  private InterceptedResponseDetails createResponseDetails(MethodInvocation invocation) {
    // Read after invoke or the abort, so the status and entity reflect the final response.
    HttpResponseContext response = invocation.getHttpContext().getResponse();
    return new InterceptedResponseDetails(response.getStatus(), response.getEntity());
  }

  private static class ResourceAnnotationAccessorJ9 implements ResourceAnnotationAccessor {
    private final MethodInvocation myInvocation;


    private ResourceAnnotationAccessorJ9(MethodInvocation invocation) {
      myInvocation = invocation;
    }

    @Override
    public <T extends Annotation> T getMethodAnnotation(Class<T> annotationClass) {
      // Looks up the annotation on Jersey's model of the invoked method rather than on a reflected
      // Method.
      AbstractResourceMethod method = myInvocation.getMethod();
      return method.getAnnotation(annotationClass);
    }

    @Override
    public <T extends Annotation> T getResourceAnnotation(Class<T> annotationClass) {
      // The resource-level lookup goes through the method's declaring resource.
      AbstractResource resource = myInvocation.getMethod().getDeclaringResource();
      return resource.getAnnotation(annotationClass);
    }
  }
}
