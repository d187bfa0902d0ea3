/**
 * Attaches the no-cache and Structure REST interceptors to the resources of this package. The Jira
 * 9 classes are bound directly through InterceptorChain. The Jira 10 variants are named by string
 * for dynamic binding, with no compile-time reference to them.
 */
@InterceptorChain({NoCacheRestInterceptorJ9.class, StructureRestInterceptorJ9.class})
@InterceptorDynamicBinding({"com.almworks.structure.commons.rest.interceptor.jira10.NoCacheRestInterceptorJ10",
        "com.almworks.structure.commons.rest.interceptor.jira10.StructureRestInterceptorJ10"})
package com.almworks.structure.gantt.rest;

import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBinding;
import com.almworks.structure.commons.rest.interceptor.jira9.NoCacheRestInterceptorJ9;
import com.almworks.structure.commons.rest.interceptor.jira9.StructureRestInterceptorJ9;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
