package com.almworks.structure.confluence.helper.rest.jakarta;

import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;

/**
 * Base for the helper's resources: answers are never cached.
 */
public abstract class AbstractResource {
  /**
   * Same as the javax.ws.rs base but built on jakarta.ws.rs types; keep the two in step.
   */
  protected static final CacheControl NO_CACHE = new CacheControl();
  static {
    // no-cache and no-store are both set so that no answer is kept.
    NO_CACHE.setNoCache(true);
    NO_CACHE.setNoStore(true);
  }

  protected static Response ok(Object entity) {
    return Response.ok(entity).cacheControl(NO_CACHE).build();
  }

  protected static Response error(Response.Status status, Object entity) {
    return Response.status(status).entity(entity).cacheControl(NO_CACHE).build();
  }

  protected static Response noContent() {
    return Response.noContent().cacheControl(NO_CACHE).build();
  }
}
