/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugins.rest.common.interceptor;

import java.lang.reflect.InvocationTargetException;

/** Wraps the calls of REST resource methods. */
public interface ResourceInterceptor {
  void intercept(MethodInvocation invocation) throws IllegalAccessException, InvocationTargetException;
}
