package com.almworks.structure.commons.rest.interceptor;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Decides whether a REST response gets a no-cache Cache-Control. A resource that sets its own
 * cache-related headers (Cache-Control or ETag) is left as it is.
 */
public class NoCacheRestInterceptorCommon {
  public static boolean shouldAddNoCache(MultivaluedMap<String, Object> metadata) {
    // Only the first value of each header is checked, and an empty-string value still counts as
    // set.
    return metadata.getFirst(HttpHeaders.CACHE_CONTROL) == null && metadata.getFirst(HttpHeaders.ETAG) == null;
  }
}
