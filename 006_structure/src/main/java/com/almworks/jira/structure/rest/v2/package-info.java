/**
 * Binds two interceptors, NoCache and Structure, to every REST resource in this package. The Jira
 * 9 classes are referenced directly, while the Jira 10 counterparts are named by class name for
 * dynamic binding.
 */
@InterceptorChain({NoCacheRestInterceptorJ9.class, StructureRestInterceptorJ9.class})
@InterceptorDynamicBinding({"com.almworks.structure.commons.rest.interceptor.jira10.NoCacheRestInterceptorJ10",
        "com.almworks.structure.commons.rest.interceptor.jira10.StructureRestInterceptorJ10"})
package com.almworks.jira.structure.rest.v2;

import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBinding;
import com.almworks.structure.commons.rest.interceptor.jira9.NoCacheRestInterceptorJ9;
import com.almworks.structure.commons.rest.interceptor.jira9.StructureRestInterceptorJ9;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
