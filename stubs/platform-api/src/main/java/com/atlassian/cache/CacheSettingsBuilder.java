/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.cache;

public class CacheSettingsBuilder {
    private long myExpireAfterAccess = -1;
    private long myExpireAfterWrite = -1;
    private int myMaxEntries = -1;
    public CacheSettingsBuilder expireAfterAccess(long expireAfter, java.util.concurrent.TimeUnit timeUnit) { myExpireAfterAccess = timeUnit.toMillis(expireAfter); return this; }
    public CacheSettingsBuilder expireAfterWrite(long expireAfter, java.util.concurrent.TimeUnit timeUnit) { myExpireAfterWrite = timeUnit.toMillis(expireAfter); return this; }
    public CacheSettingsBuilder maxEntries(int maxEntries) { myMaxEntries = maxEntries; return this; }
    /**
     * The expiry and entry limits set above are dropped here; the library's builder keeps them in
     * the settings.
     */
    public CacheSettings build() { return new CacheSettings() {}; }
}
