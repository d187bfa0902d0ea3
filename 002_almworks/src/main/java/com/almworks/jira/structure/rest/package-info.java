/**
 * Applies the no-cache and structure REST interceptors, in the listed order, to the resources in
 * this package.
 */
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class})
package com.almworks.jira.structure.rest;

import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
