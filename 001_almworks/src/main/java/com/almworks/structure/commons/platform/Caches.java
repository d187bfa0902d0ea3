/*
 * Holds a shared function that calls invalidateAll() on the cache it receives and returns null, so
 * it can be passed wherever an La over caches is expected.
 */
package com.almworks.structure.commons.platform;

import com.almworks.jira.structure.api.util.La;

public final class Caches {
    public static final La<Cache<?, ?>, Void> INVALIDATE_ALL = new La<Cache<?, ?>, Void>() {
        @Override
        public Void la(Cache<?, ?> cache) {
            cache.invalidateAll();
            return null;
        }
    };

    private Caches() {
    }
}
