/**
 * Every resource in this package runs through the no-cache interceptor and the Structure REST
 * interceptor, in the listed order.
 */
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class})
package com.almworks.jira.structure.rest.v1;

import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.StructureRestInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
