/*
 * Caches the rows matched by an SJQL query over a forest, keyed by user key, forest spec and query
 * text, with entries expiring 60 seconds after write. getCachedQueryResult puts the forest and its
 * two data versions in a thread-local before reading the cache, because the loader receives only
 * the key and takes the forest from there; the finally block clears it again. Each cached value
 * records the forest and items versions it was computed for, and a caller gets rows only when both
 * match its own versions exactly. clearCaches and clearUserCaches drop all entries or those of one
 * user key.
 */
package com.almworks.jira.structure.extension.attribute.query;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSpec;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.query.StructureQuery;
import com.almworks.jira.structure.api.query.StructureQueryParser;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.LocalCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SjqlQueryResultCache implements CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(SjqlQueryResultCache.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  /**
   * Holds parameters only while getCachedQueryResult runs on the calling thread; loadValue throws
   * IllegalStateException when this is empty, so a load triggered from anywhere else fails.
   */
  private final ThreadLocal<CalculationParams> myCalculationParams = new ThreadLocal<>();
  private final Cache<CacheKey, CacheValue> myCache;
  private final StructureQueryParser myQueryParser;

  public SjqlQueryResultCache(SyncToolsFactory syncToolsFactory, StructureQueryParser queryParser) {
    LocalCacheSettings<CacheKey, CacheValue> settings =
      LocalCacheSettings.fromCommon(CommonCacheSettings.expireAfterWriteInSeconds("structure.attribute.sjqlCache", 60));
    // Loader run by myCache.get on a miss; getCachedQueryResult unwraps a StructureException found
    // as the cause of Cache.LoadException and rethrows it.
    myCache = syncToolsFactory.getLocalCache("SjqlQueryResultCache", settings, key -> loadValue(key));
    myQueryParser = queryParser;
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    String userKey = StructureUtil.getUserKey(user);
    // Copies the keys first so invalidating entries does not touch the collection being iterated.
    List<CacheKey> keys = new ArrayList<>(myCache.getKeys());
    for (CacheKey key : keys) {
      if (Objects.equals(userKey, key.userKey))
        myCache.invalidate(key);
    }
  }

  @Nullable
  public LongSet getCachedQueryResult(@Nullable ApplicationUser user, @NotNull String sjql, @NotNull ForestSpec forestSpec,
    @NotNull DataVersion forestVersion, @NotNull DataVersion itemsVersion, @NotNull Forest forest) throws StructureException
  {
    assert Objects.equals(user, StructureAuth.getUser()) : user + " " + StructureAuth.getUser();
    // Versions are not part of the key, so the value found may belong to other versions and is
    // checked below.
    CacheKey key = new CacheKey(StructureUtil.getUserKey(user), forestSpec, sjql);
    myCalculationParams.set(new CalculationParams(forest, forestVersion, itemsVersion));
    try {
      CacheValue cacheValue = myCache.get(key);
      // Bounds the invalidate-and-reload loop: if other threads keep storing values for different
      // versions between our invalidate and get, we log and return null after 50 tries.
      int cycleProtection = 50;
      do {
        if (Objects.equals(cacheValue.forestVersion, forestVersion) && Objects.equals(cacheValue.itemsVersion, itemsVersion))
          return cacheValue.rows;
        // Example: cached forest version has signature 7 and version 12, requested has signature 7
        // and version 10, so the entry is newer and we return null rather than replace it. With
        // different signatures, or a lower cached version, we fall through and reload.
        if (cacheHasNewerVersion(cacheValue.forestVersion, forestVersion) ||
          cacheHasNewerVersion(cacheValue.itemsVersion, itemsVersion))
        {
          // cache has newer deal, but it's not our deal
          return null;
        }
        // The reload runs loadValue with this thread's forest and versions from
        // myCalculationParams.
        myCache.invalidate(key);
        cacheValue = myCache.get(key);
      } while (--cycleProtection > 0);
      considerateLogger.warn(this + ":" + user, "cannot load query " + sjql + ": cycling");
      return null;
    } catch (Cache.LoadException e) {
      // Query failures reach the caller as StructureException; any other load failure is logged
      // and yields null.
      if (e.getCause() instanceof StructureException) {
        throw (StructureException) e.getCause();
      }
      considerateLogger.warn(this + ":" + user, "problem loading query: " + sjql, e);
      return null;
    } finally {
      myCalculationParams.remove();
    }
  }

  private boolean cacheHasNewerVersion(@NotNull DataVersion cachedVersion, @NotNull DataVersion requestedVersion) {
    // Versions compare only within the same signature; values with different signatures never
    // count as newer.
    return cachedVersion.getSignature() == requestedVersion.getSignature() && cachedVersion.getVersion() > requestedVersion.getVersion();
  }

  @NotNull
  private CacheValue loadValue(CacheKey key)
    throws StructureException
  {
    // The key carries no forest, so forest and versions come from the calling thread, and the
    // value is stamped with those versions for later callers to compare.
    CalculationParams params = myCalculationParams.get();
    if (params == null) throw new IllegalStateException("params not set");
    assert Objects.equals(key.userKey, StructureUtil.getUserKey(StructureAuth.getUser())) : key.userKey + ", " + StructureAuth.getUser();
    StructureQuery query = myQueryParser.parse(key.sjql);
    // Runs the parsed query against the forest and copies the matches into a hash set.
    LongSet result = LongOpenHashSet.createFrom(query.executeUnbuffered(params.forest));
    return new CacheValue(result, params.forestVersion, params.itemsVersion);
  }

  @Override
  public String toString() {
    return "SjqlQueryResultCache";
  }

  /**
   * Identifies an entry by user key, forest spec and query text; userKey may be null and is
   * compared with Objects.equals.
   */
  private static class CacheKey {
    @Nullable
    final String userKey;
    @NotNull final ForestSpec forestSpec;
    @NotNull final String sjql;

    public CacheKey(@Nullable String userKey, @NotNull ForestSpec forestSpec, @NotNull String sjql) {
      this.userKey = userKey;
      this.forestSpec = forestSpec;
      this.sjql = sjql;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      CacheKey cacheKey = (CacheKey) o;
      return Objects.equals(userKey, cacheKey.userKey) &&
        forestSpec.equals(cacheKey.forestSpec) &&
        sjql.equals(cacheKey.sjql);
    }

    @Override
    public int hashCode() {
      return Objects.hash(userKey, forestSpec, sjql);
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this)
        .append("userKey", userKey)
        .append("forestSpec", forestSpec)
        .append("query", sjql)
        .toString();
    }
  }

  /**
   * Matched rows with the forest and items versions they were computed for; getCachedQueryResult
   * returns rows only when both versions equal the requested ones.
   */
  private static class CacheValue {
    final LongSet rows;
    final DataVersion forestVersion;
    final DataVersion itemsVersion;

    public CacheValue(LongSet rows, DataVersion forestVersion, DataVersion itemsVersion) {
      this.rows = rows;
      this.forestVersion = forestVersion;
      this.itemsVersion = itemsVersion;
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this)
        .append("forestVersion", forestVersion)
        .append("itemsVersion", itemsVersion)
        .append("rows", rows)
        .toString();
    }
  }

  /**
   * Carries the forest and versions from getCachedQueryResult to loadValue through the
   * thread-local.
   */
  private static class CalculationParams {
    final Forest forest;
    final DataVersion forestVersion;
    final DataVersion itemsVersion;

    public CalculationParams(Forest forest, DataVersion forestVersion, DataVersion itemsVersion) {
      this.forest = forest;
      this.forestVersion = forestVersion;
      this.itemsVersion = itemsVersion;
    }
  }
}
