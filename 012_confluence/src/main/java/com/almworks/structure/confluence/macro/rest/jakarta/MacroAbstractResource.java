/*
 * Base for the macro REST resources, supplying ok(), which wraps an entity in a 200 response
 * marked no-cache and no-store.
 */
package com.almworks.structure.confluence.macro.rest.jakarta;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

abstract class MacroAbstractResource {

  protected static final CacheControl NO_CACHE;
  static {
    NO_CACHE = new CacheControl();
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  protected static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();

  }

}
