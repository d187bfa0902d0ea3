/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.plugins.rest.common.interceptor;

public interface MethodInvocation {
    com.sun.jersey.api.core.HttpContext getHttpContext();
    void invoke() throws IllegalAccessException, java.lang.reflect.InvocationTargetException;
    com.sun.jersey.api.model.AbstractResourceMethod getMethod();
    com.sun.jersey.api.model.AbstractResource getResource();
    Object[] getParameters();
}
