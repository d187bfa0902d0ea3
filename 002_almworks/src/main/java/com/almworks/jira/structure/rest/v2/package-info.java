/**
 * Attaches the no-cache interceptor and then the Structure interceptor to the REST resources in
 * this package.
 */
@InterceptorChain({NoCacheRestInterceptor.class, StructureRestInterceptor.class})
package com.almworks.jira.structure.rest.v2;

import com.almworks.structure.commons.rest.NoCacheRestInterceptor;
import com.almworks.structure.commons.rest.StructureRestInterceptor;
import com.atlassian.plugins.rest.common.interceptor.InterceptorChain;
