/*
 * Base for the macro resources, whose ok helper wraps an entity in a 200 response marked no-cache
 * and no-store.
 */
package com.almworks.structure.confluence.macro.rest.javax;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

abstract class MacroAbstractResource {

    protected static final CacheControl NO_CACHE = new CacheControl();
    static {
        NO_CACHE.setNoCache(true);
        NO_CACHE.setNoStore(true);
    }

    protected static Response ok(Object entity) {
        return Response.ok(entity).cacheControl(NO_CACHE).build();
    }
}
