/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugins.rest.common.interceptor;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;

import java.lang.reflect.InvocationTargetException;

/** A call of a REST resource method, as an interceptor sees it; invoke() goes on to the next interceptor or the method. */
public interface MethodInvocation {
  HttpContext getHttpContext();
  AbstractResourceMethod getMethod();
  Object[] getParameters();
  void invoke() throws IllegalAccessException, InvocationTargetException;
    com.sun.jersey.api.model.AbstractResource getResource();
}
