/**
 * Applies two interceptors to every REST resource in this package: a no-cache interceptor first,
 * then the Structure interceptor. The chain names the J9 classes directly, and the J10 equivalents
 * are bound dynamically by their class names.
 */
@InterceptorChain({NoCacheRestInterceptorJ9.class, StructureRestInterceptorJ9.class})
@InterceptorDynamicBinding({"com.almworks.structure.commons.rest.interceptor.jira10.NoCacheRestInterceptorJ10",
        "com.almworks.structure.commons.rest.interceptor.jira10.StructureRestInterceptorJ10"})
package com.almworks.jira.structure.rest.v1;

import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBinding;
import com.almworks.structure.commons.rest.interceptor.jira9.NoCacheRestInterceptorJ9;
import com.almworks.structure.commons.rest.interceptor.jira9.StructureRestInterceptorJ9;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
