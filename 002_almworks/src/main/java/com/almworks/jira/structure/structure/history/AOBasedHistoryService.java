/*
 * Reads and counts structure history kept in Active Objects tables, where each entry row has a
 * combined id (hid) built from a structure id and a version, and the code treats hid(s, 0) up to
 * but not including hid(s + 1, 0) as the id range of structure s. Every read streams entry rows
 * through a consumer and, per entry, runs a second query for its change rows. Activity queries
 * wrap the caller's consumer in an ActivityFilter that drops entries of structures the user can't
 * view, hides invisible rows and applies ancestor, issue and project conditions, re-querying in
 * batches until enough entries are accepted. Forest versions are rebuilt by replaying or inverting
 * entries from the nearest known forest and kept in a weight-bounded LRU cache that clearCaches
 * empties.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.cache.access.ForestAccessCache;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.history.ForestVersion;
import com.almworks.jira.structure.api.structure.history.HistoryConsumer;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.structure.history.LimitedHistoryConsumer;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.db.HistoryChangeAO;
import com.almworks.jira.structure.db.HistoryEntryAO;
import com.almworks.jira.structure.structure.Encoder;
import com.almworks.jira.structure.structure.StructureManagerInternals;
import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.IndexedLRUCache;
import com.almworks.jira.structure.util.LRUCacheEnv;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.integers.LongCollections.hasComplement;
import static com.almworks.integers.LongCollections.hasIntersection;
import static com.almworks.jira.structure.api.auth.StructureAuth.getUser;
import static com.almworks.jira.structure.api.auth.StructureAuth.isSecurityOverridden;
import static com.almworks.jira.structure.api.error.StructureErrors.GENERIC_ERROR;
import static com.almworks.jira.structure.api.error.StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.error.StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE;
import static com.almworks.jira.structure.api.util.StructureUtil.nni;
import static com.almworks.jira.structure.api.util.StructureUtil.nnl;
import static com.almworks.jira.structure.structure.history.HistoryUtil.apply;
import static com.almworks.jira.structure.structure.history.HistoryUtil.applyInverse;
import static com.almworks.jira.structure.structure.history.HistoryUtil.closest;
import static com.almworks.jira.structure.structure.history.HistoryUtil.hid;
import static com.almworks.jira.structure.structure.history.HistoryUtil.structureId;
import static com.almworks.jira.structure.structure.history.HistoryUtil.version;
import static com.almworks.structure.commons.db.AOHelper.setWhere;
import static com.almworks.structure.commons.db.AOHelper.whereEq;
import static com.almworks.structure.commons.db.AOHelper.whereGt;
import static com.almworks.structure.commons.db.AOHelper.whereGtEq;
import static com.almworks.structure.commons.db.AOHelper.whereLt;
import static com.almworks.structure.commons.db.AOHelper.whereLtEq;
import static java.util.Collections.unmodifiableList;

public class AOBasedHistoryService implements HistoryService, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedHistoryService.class);

  /**
   * Passed as changesLimit: being not above zero, no limit is put on the change query and the
   * loaded change count is reported as the total.
   */
  private static final int UNLIMITED_CHANGES = -1;

  // multiply the requested limit (e.g. 100) with this factor while making query to DB. This should account
  // for the fact that there can be non-visible entries that are filtered out.
  private static final double DB_LIMIT_FACTOR = 1.5;

  private final AOHelper myActiveObjects;
  private final StructureManagerInternals myStructureManager;
  private final RowManager myRowManager;
  private final ForestAccessCache myPermissionsCache;
  private final IssueManager myIssueManager;
  private final StructureDatabaseProvider myDatabaseProvider;

  /**
   * Largest entry id in a half-open id range; %1$s is the entry table and %2$s the id column,
   * bound as (low, high).
   */
  private final StrongLazyReference<String> mySqlForLastHid;
  /**
   * Smallest entry id in a half-open id range whose timestamp is at least the third parameter.
   */
  private final StrongLazyReference<String> mySqlMinByDate;

  public AOBasedHistoryService(
    AOHelper ao, StructureManagerInternals structureManager,
    RowManager rowManager, ForestAccessCache permissionsCache,
    IssueManager issueManager, StructureDatabaseProvider databaseProvider)
  {
    myActiveObjects = ao;
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myPermissionsCache = permissionsCache;
    myIssueManager = issueManager;
    myDatabaseProvider = databaseProvider;
    mySqlForLastHid = myActiveObjects.sql("SELECT MAX(%2$s) FROM %1$s WHERE %2$s >= ? AND %2$s < ?", HistoryEntryAO.class, "C_ID");
    mySqlMinByDate = myActiveObjects.sql("SELECT MIN(%2$s) FROM %1$s WHERE %2$s >= ? AND %2$s < ? AND %3$s >= ?", HistoryEntryAO.class, "C_ID", "C_TIMESTAMP");
  }

  @Override
  public void queryActivity(HistoryQuery hq, int limit, HistoryConsumer consumer) {
    // Every change of every entry is loaded, and the total change count the filter passes on is
    // dropped by this adapter.
    queryActivity(hq, limit, UNLIMITED_CHANGES, new LimitedHistoryConsumer() {
      @Override
      public boolean consume(HistoryEntry entry, int totalChangeCount) {
        return consumer.consume(entry);
      }
    });
  }

  /**
   * Reads in pages of dbLimit rows, because the filter may reject some rows. Example: limit 10
   * gives dbLimit 15; if a page of 15 rows yields only 7 accepted entries, the next page starts at
   * offset 15. A limit of zero or below gives one query capped at Integer.MAX_VALUE. The loop
   * stops on a short page (including one cut off by a broken change), or once the filter reports
   * it is satisfied.
   */
  @Override
  public void queryActivity(HistoryQuery hq, int limit, int changesLimit, LimitedHistoryConsumer consumer) {
    final ActivityFilter activityFilter = new ActivityFilter(hq, limit, consumer);

    int dbOffset = 0;
    int dbLimit = (limit > 0)
      ? (int) (limit * DB_LIMIT_FACTOR)
      : Integer.MAX_VALUE;

    // we may have non-visible entries; will be reading in batches until the filter is satisfied or all entries from AO are read
    int readCount;
    do {
      // The first page passes -1 as its offset rather than 0.
      final Query query = new ActivitySQL(hq).sqlQuery((dbOffset == 0) ? -1 : dbOffset, dbLimit);
      readCount = streamEntries(query, true, changesLimit, activityFilter);
      dbOffset += dbLimit;
    } while (readCount >= dbLimit && !activityFilter.isEnough());
    // we read dbLimit entries and have space in the consumer
  }

  @Override
  public void getHistoryEntries(long structureId, int versionFrom, int versionTo, HistoryConsumer consumer) {
    getHistoryEntriesInner(structureId, versionFrom, versionTo, true, consumer);
  }

  /**
   * Collects all entries of the range into a list, each with its full change list.
   */
  @Override
  public List<HistoryEntry> getHistoryEntries(long structureId, int versionFrom, int versionTo) {
    SimpleHistoryConsumer consumer = new SimpleHistoryConsumer();
    getHistoryEntriesInner(structureId, versionFrom, versionTo, true, consumer);
    return consumer.getEntries();
  }

  /**
   * Same range as getHistoryEntries, but each entry carries an empty change list, since
   * streamEntries clears the shared list and skips the change query.
   */
  @Override
  public List<HistoryEntry> getHistoryEntriesWithoutChanges(long structureId, int versionFrom, int versionTo) {
    SimpleHistoryConsumer consumer = new SimpleHistoryConsumer();
    getHistoryEntriesInner(structureId, versionFrom, versionTo, false, consumer);
    return consumer.getEntries();
  }

  /**
   * The range excludes versionFrom and includes versionTo: from 3 to 5 selects ids above hid(s, 3)
   * up to hid(s, 5), that is versions 4 and 5. A negative versionFrom starts at version 0
   * inclusive. versionTo below versionFrom, or below zero, throws; equal bounds return without
   * querying.
   */
  private void getHistoryEntriesInner(
    long structureId, int versionFrom, int versionTo,
    boolean loadChanges,
    HistoryConsumer consumer)
  {
    if (versionTo < versionFrom || versionTo < 0)
      throw new IllegalArgumentException(versionFrom + " " + versionTo);
    if (versionTo == versionFrom)
      return;

    ImmutableList.Builder<AOHelper.Where> wheres = ImmutableList.builder();

    if (versionFrom >= 0)
      wheres.add(whereGt("C_ID", hid(structureId, versionFrom)));
    else
      wheres.add(whereGtEq("C_ID", hid(structureId, 0)));

    wheres.add(whereLtEq("C_ID", hid(structureId, versionTo)));

    final Query query = setWhere(myActiveObjects.selectAllFields(HistoryEntryAO.class), wheres.build()).order("C_ID");
    streamEntries(query, loadChanges, consumer);
  }

  @Override
  public int getLatestHistoryEntryVersion(long structureId) {
    // When the structure has no entries, MAX yields SQL NULL, which getLong reads as 0 before it
    // reaches version.
    return version(getLong(mySqlForLastHid, hid(structureId, 0), hid(structureId + 1, 0)));
  }

  @Override
  public int getEarliestHistoryEntryVersionGtEqDate(long structureId, long timestamp) {
    // Same id range as above, limited to entries with a timestamp at or after the given one.
    return version(getLong(mySqlMinByDate, hid(structureId, 0), hid(structureId + 1, 0), timestamp));
  }

  /**
   * Counts entry rows in the structure's id range, with no permission check.
   */
  @Override
  public int getEntryCount(long structureId) {
    final AOHelper.Where structureLeft = whereGtEq("C_ID", hid(structureId, 0));
    final AOHelper.Where structureRight = whereLt("C_ID", hid(structureId + 1, 0));
    return myActiveObjects.count(HistoryEntryAO.class, structureLeft, structureRight);
  }

  @Override
  public int getEntryCountGtEqDate(long structureId, long timestamp) {
    final AOHelper.Where structureLeft = whereGtEq("C_ID", hid(structureId, 0));
    final AOHelper.Where structureRight = whereLt("C_ID", hid(structureId + 1, 0));
    final AOHelper.Where dateWhere = whereGtEq("C_TIMESTAMP", timestamp);
    return myActiveObjects.count(HistoryEntryAO.class, structureLeft, structureRight, dateWhere);
  }

  /**
   * Binds the values in order and returns column 1 of the first row, or 0 if there is no row. The
   * connection, statement and result set are closed in reverse order by try-with-resources.
   * SQLException is rethrown wrapped in StorageSubsystemException.
   */
  private long getLong(StrongLazyReference<String> sql, Object ... values) {
    try (final Connection connection = myActiveObjects.getConnection()) {
      try (final PreparedStatement st = myDatabaseProvider.preparedStatement(connection, sql.get())) {
        try (final ResultSet rs = myDatabaseProvider.setParametersAndExecuteQuery(st, values)) {
          if (rs.next())
            return rs.getLong(1);
          return 0;
        }
      }
    } catch (SQLException e) {
      throw new StorageSubsystemException(e);
    }
  }

  private int streamEntries(@NotNull Query query, boolean loadChanges, @NotNull HistoryConsumer consumer) {
    // changesLimit 0 means no limit on loaded changes, the same as UNLIMITED_CHANGES.
    return streamEntries(query, loadChanges, 0, adapt(consumer));
  }

  /**
   * Drops the total change count so a plain HistoryConsumer can be used where a
   * LimitedHistoryConsumer is required.
   */
  private LimitedHistoryConsumer adapt(final HistoryConsumer consumer) {
    return new LimitedHistoryConsumer() {
      @Override
      public boolean consume(HistoryEntry entry, int totalChangeCount) {
        return consumer.consume(entry);
      }
    };
  }

  /**
   * @param query        history entry fetch query
   * @param loadChanges  whether to load changes
   * @param changesLimit limit on number of changes to load for each entry
   * @param consumer     to consume
   * @return number of processed entries
   */
  private int streamEntries(@NotNull Query query, boolean loadChanges, int changesLimit, @NotNull final LimitedHistoryConsumer consumer) {
    // Built once with a placeholder id 0 and reused for every entry by swapping its first where
    // parameter; rows come ordered by change id.
    final Query cQuery = myActiveObjects.selectWhere(HistoryChangeAO.class, true, whereEq("C_HID", 0L)).order("C_ID");
    final Object[] cParams = cQuery.getWhereParams();
    final List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
    // Single-element arrays let the anonymous processors below set these values.
    final boolean[] broken = new boolean[]{false};
    final int[] readCount = {0};
    myActiveObjects.stream(HistoryEntryAO.class, query, new AOHelper.Processor() {
      @Override
      public void process(RawEntity<?> raw) {
        HistoryEntryAO ao = (HistoryEntryAO) raw;
        cParams[0] = ao.getID();
        cQuery.setWhereParams(cParams);
        // Limit and offset are set only when a positive limit is given; otherwise the query reads
        // all of the entry's changes.
        if (changesLimit > 0) {
          // apply limit
          cQuery.setOffset(0);
          cQuery.setLimit(changesLimit);
        }
        // The list is shared across entries, so it must be emptied before each one; when
        // loadChanges is false it stays empty.
        changes.clear();
        if (loadChanges) {
          myActiveObjects.stream(HistoryChangeAO.class, cQuery, new AOHelper.Processor() {
            @Override
            public void process(RawEntity<?> raw) {
              HistoryChangeAO ao = (HistoryChangeAO) raw;
              try {
                changes.add(new HistoryEntry.Change(
                  HistoryEntryIO.decodeOperation(ao.getOperation()),
                  decodeForest(ao.getForest()), decodeLongList(ao.getPathFrom()), decodeLongList(ao.getAfterFrom()),
                  decodeLongList(ao.getPathTo()), decodeLongList(ao.getAfterTo()),
                  nni(ao.getDirection()), decodeLongList(ao.getOriginalRows()))
                );
              } catch (IllegalArgumentException | IOException e) {
                logger.warn("Error constructing HistoryEntry.Change", e);
                // A change that fails to decode stops the change stream here, and the check below
                // then stops the entry stream too, so the broken entry is neither consumed nor
                // counted.
                broken[0] = true;
                throw new AOHelper.Enough();
              }
            }
          });
        }
        if (broken[0])
          throw new AOHelper.Enough();
        // copyOf snapshots the shared list, which the next entry will clear.
        HistoryEntry entry = new HistoryEntry(HistoryUtil.structureId(ao.getID()), HistoryUtil.version(ao.getID()),
          ao.getPrevVersion(), ao.getTimestamp(), ao.getUserKey(), ao.getSynchronizer(), ImmutableList.copyOf(changes));
        final int loadedChanges = CollectionUtils.size(entry.getChanges());
        // Only a full page of changes needs a count query. With changesLimit 5: 3 loaded means 3
        // is exact; 5 loaded may be truncated, so countChanges might return, say, 12.
        final int changesCount = (changesLimit <= 0 || loadedChanges < changesLimit) ? loadedChanges : countChanges(ao.getID());
        boolean toContinue = consumer.consume(entry, changesCount);
        // Counted before the stop check, so the entry that ended the read is included in the
        // returned count.
        readCount[0]++;
        if (!toContinue)
          throw new AOHelper.Enough();
      }
    });
    return readCount[0];
  }

  private int countChanges(long entryId) {
    return myActiveObjects.count(HistoryChangeAO.class, whereEq("C_HID", entryId));
  }

  /**
   * A null column decodes to null rather than failing.
   */
  private Forest decodeForest(String string) throws IOException {
    return string == null ? null : Encoder.decodeForest(string);
  }

  private LongList decodeLongList(String string) throws IOException {
    return string == null ? null : Encoder.decodeLongList(string);
  }

  /**
   * View access is checked before the cache is consulted, so cached versions are shared across
   * users. The loader's failure arrives wrapped in Cache.LoadException: a StructureException cause
   * is rethrown as it is, and any other cause becomes GENERIC_ERROR.
   */
  @Override
  public ForestVersion getForestVersion(long structureId, int version) throws StructureException {
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW))
      throw STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE.forStructure(structureId).withoutMessage();
    try {
      return myVersionCache.get(hid(structureId, version));
    } catch (Cache.LoadException e) {
      final Throwable cause = e.getCause();
      if (cause instanceof StructureException) {
        throw (StructureException) cause;
      } else {
        throw GENERIC_ERROR.causedBy(cause).withoutMessage();
      }
    }
  }

  /**
   * Cache loader. It rejects versions outside 0..latest, then picks a starting forest: the latest
   * one, or a cached version whose key is found by floorKey or ceilingKey when closest chooses it.
   * It copies that forest and walks history from it to the target.
   */
  private ForestVersion getForestVersion0(long targetHid) throws StructureException {
    final long structureId = structureId(targetHid);
    final int version = version(targetHid);
    final VersionedForest vf = myStructureManager.getForestSourceNoAccessCheck(structureId).getLatest();
    final int latest = vf.getVersion().getVersion();
    if (version < 0 || version > latest)
      throw ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(ItemIdentity.longId("com.almworks.jira.structure:type-structure-version", targetHid)).withoutMessage();

    final long latestHid = hid(structureId, latest);
    long closestHid = latestHid;

    Forest source;
    // The key lookups and the read of the chosen entry happen under the cache's lock, so they see
    // one cache state.
    synchronized (myVersionCache.getLock()) {
      closestHid = closest(targetHid, nnl(myVersionCache.floorKey(targetHid)), closestHid);
      closestHid = closest(targetHid, nnl(myVersionCache.ceilingKey(targetHid)), closestHid);

      if (closestHid == latestHid)
        source = vf.getForest();
      else
        source = myVersionCache.access(closestHid).forest;
    }

    // Works on a copy so the live latest forest or the cached forest is never changed.
    final ArrayForest forest = source.copy();
    // Example: if cached version 10 is closest to target 12, entries 11 and 12 are applied
    // ascending. If latest 10 is closest to target 8, entries 10, 9 and 8 are read descending: 10
    // and 9 are inverted on forest, and 8 is inverted only on a copy, which leaves forest in the
    // state of version 8.
    final boolean asc = closestHid < targetHid;
    final long fromHid = Math.min(closestHid, targetHid);
    final long toHid = Math.max(closestHid, targetHid);

    // In descending order the range includes both ends. In ascending order the starting entry is
    // already part of the source forest, so it is left out of the range.
    final Query query = myActiveObjects.selectWhere(HistoryEntryAO.class, true, asc ? whereGt("C_ID", fromHid) : whereGtEq("C_ID", fromHid), whereLtEq("C_ID", toHid))
      .order("C_ID" + (asc ? " ASC" : " DESC"));
    // Holds the entry of the target version, if one was read.
    final HistoryEntry[] targetEntry = new HistoryEntry[1];
    final StructureException[] thrown = new StructureException[1];
    streamEntries(query, true, new HistoryConsumer() {
      @Override
      public boolean consume(HistoryEntry entry) {
        assert asc ? entry.getVersion() <= version(targetHid) : entry.getVersion() >= version(targetHid);
        // always operating on the same copied forest except when the target entry the descending iterator reached is the
        // only one we process
        ArrayForest applyTo = forest;
        if (entry.getVersion() == version(targetHid)) {
          targetEntry[0] = entry;
          if (!asc)
            applyTo = forest.copy();
        }
        try {
          if (asc)
            apply(applyTo, entry, true);
          else
            applyInverse(applyTo, entry, true);
          // Returning false once the target entry is reached stops the stream.
          return targetEntry[0] != entry;
        } catch (StructureException e) {
          // consume can't throw a checked exception, so the error is stored here, streaming stops,
          // and it is rethrown below.
          thrown[0] = e;
          return false;
        }
      }
    });
    if (thrown[0] != null)
      throw thrown[0];
    if (version == 0) {
      // for version 0, the first entry is never the target one, so it is not found and handled in the consumer
      final HistoryEntry emptyEntry = new HistoryEntry(structureId, 0, 0, 0L, null, null, Collections.<HistoryEntry.Change>emptyList());
      return new ForestVersion(forest.makeImmutable(), emptyEntry);
    }
    // No entry row exists for the requested version.
    if (targetEntry[0] == null)
      throw ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(ItemIdentity.longId("com.almworks.jira.structure:type-structure-version", targetHid)).withoutMessage();
    return new ForestVersion(forest.makeImmutable(), targetEntry[0]);
  }

  /**
   * Keyed by hid; a miss calls getForestVersion0 through VersionCacheEnv.
   */
  private final IndexedLRUCache<Long, ForestVersion> myVersionCache = new IndexedLRUCache<Long, ForestVersion>(new VersionCacheEnv());

  private class VersionCacheEnv extends LRUCacheEnv<Long, ForestVersion> {
    @Override
    public ForestVersion loadValue(Long hid) throws Exception {
      return getForestVersion0(hid);
    }

    @Override
    public int getWeight(ForestVersion value) {
      // Weight is the forest's row count plus one, so even an empty forest has weight 1.
      return value.forest.size() + 1;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<Long, ForestVersion> eldest, LinkedHashMap<Long, ForestVersion> cache, int totalWeight) {
      // Evicts the eldest entries while the summed weight, roughly total forest rows, exceeds
      // MAX_VERSION_CACHE_SIZE.
      return totalWeight > MAX_VERSION_CACHE_SIZE;
    }
  }

  private static final int MAX_VERSION_CACHE_SIZE = 4194304;  // 1024 * 1024 * 4

  /**
   * Drops every cached forest version; the next request rebuilds it from the database.
   */
  @Override
  public void clearCaches() {
    myVersionCache.invalidateAll();
  }

  /**
   * Nothing to clear: the version cache is not kept per user, since access is checked before it is
   * used.
   */
  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  /**
   * One instance lives for a whole queryActivity call, so its memoized lookups and its accepted
   * count carry over between page queries.
   */
  private class ActivityFilter implements LimitedHistoryConsumer {
    private final HistoryQuery myQuery;
    private final int myLimit;
    private final LimitedHistoryConsumer myDelegate;
    /**
     * Visibility is looked up once per structure id for the current user.
     */
    private final La<Long, Boolean> myStructureVisible = new La<Long, Boolean>() {
      @Override
      public Boolean la(Long arg) {
        return myStructureManager.isAccessible(arg, PermissionLevel.VIEW);
      }
    }.memoize();
    /**
     * Maps a row id to its item once per row; a missing row yields null.
     */
    private final La<Long, ItemIdentity> myGetItemId = new La<Long, ItemIdentity>() {
      @Override
      public ItemIdentity la(Long arg) {
        try {
          return myRowManager.getRow(arg).getItemId();
        } catch (MissingRowException ignored) {
          return null;
        }
      }
    }.memoize();
    /**
     * Created only when a project condition must be checked, then reused.
     */
    private BulkIssueProjectResolver myProjectResolver;
    private int myCount = 0;
    private boolean myEnough = false;

    public ActivityFilter(HistoryQuery query, int limit, LimitedHistoryConsumer delegate) {
      myQuery = query;
      myLimit = limit;
      myDelegate = delegate;
    }

    /**
     * Rejected entries return true so reading goes on. An accepted entry is passed on and counted;
     * when the delegate declines or the count reaches a positive limit (with limit 3, on the third
     * accepted entry), myEnough is set and false stops the stream and the page loop.
     */
    @Override
    public boolean consume(HistoryEntry entry, int changeCount) {
      entry = checkVisibility(entry);
      if (entry != null) {
        if (checkAncestors(entry)) {
          if (!myDelegate.consume(entry, changeCount) ||
            (myLimit > 0 && ++myCount >= myLimit))
          {
            myEnough = true;
            return false;
          }
        }
      }
      return true;
    }

    public boolean isEnough() {
      return myEnough;
    }

    private HistoryEntry checkVisibility(HistoryEntry entry) {
      // With security overridden, entries pass through unfiltered.
      if (isSecurityOverridden())
        return entry;
      if (!myStructureVisible.la(entry.getStructure()))
        return null;
      //noinspection ConstantConditions
      return filterItems(entry);
    }

    /**
     * Copies on write: the new list is started only at the first change that differs, taking the
     * unchanged ones before it. For changes [a, b, c] where b is entirely hidden, the list starts
     * at b with [a], skips b and then adds c. It returns the same entry if nothing differed, null
     * if every change was dropped, and a new entry otherwise.
     */
    private HistoryEntry filterItems(HistoryEntry e) {
      List<HistoryEntry.Change> changes = null;
      int i = 0;
      for (HistoryEntry.Change c : e.getChanges()) {
        final HistoryEntry.Change filtered = filterItems(c);
        if (filtered == c) {
          if (changes != null)
            changes.add(filtered);
        } else {
          if (changes == null) {
            changes = new ArrayList<HistoryEntry.Change>(e.getChanges().size() - 1);
            changes.addAll(e.getChanges().subList(0, i));
          }
          if (filtered != null)
            changes.add(filtered);
        }
        i++;
      }
      if (changes == null)
        return e;
      if (changes.isEmpty())
        return null;
      return new HistoryEntry(e.getStructure(), e.getVersion(), e.getPrevVersion(), e.getTimestamp(), e.getUserKey(), e.getSynchronizer(), unmodifiableList(changes));
    }

    /**
     * Hides the user's invisible rows with filterSoft. It returns null if nothing is left, the
     * same change if the filter returned the same forest, and otherwise a new change. Original row
     * ids are re-mapped through each row: for forest rows [r1, r2, r3] with originals [o1, o2, o3]
     * and r2 hidden, the new list is [o1, o3].
     */
    private HistoryEntry.Change filterItems(HistoryEntry.Change c) {
      // A change without a forest has no rows to hide.
      if (c.getForest() == null)
        return c;
      final LongSet invisible = myPermissionsCache.getInvisibleRows(c.getForest().getRows(), getUser());
      if (invisible.isEmpty())
        return c;
      Forest filtered = c.getForest().filterSoft(new La<Long, Boolean>() {
        @Override
        public Boolean la(Long arg) {
          // returns true if included by the filter
          return !invisible.contains(arg);
        }
      });
      if (filtered.isEmpty())
        return null;
      if (filtered == c.getForest())
        return c;
      LongArray originalRows = null;
      if (c.getOriginalRows() != null) {
        LongLongHppcOpenHashMap originals = new LongLongHppcOpenHashMap(c.getForest().size());
        for (int i = 0, n = c.getForest().size(); i < n; i++)
          originals.put(c.getForest().getRow(i), c.getOriginalRows().get(i));
        originalRows = new LongArray(filtered.size());
        for (LongIterator it : filtered.getRows())
          originalRows.add(originals.get(it.value()));
      }
      return new HistoryEntry.Change(c.getOperation(), filtered, c.getPathFrom(), c.getAfterFrom(), c.getPathTo(), c.getAfterTo(), c.getDirection(), originalRows);
    }

    /**
     * An entry passes if at least one change meets both the required and the excluded ancestor
     * conditions; an entry with no changes never passes.
     */
    private boolean checkAncestors(HistoryEntry entry) {
      for (HistoryEntry.Change c : entry.getChanges()) {
        if (checkAncestors(c, true) && checkAncestors(c, false))
          return true;
      }
      return false;
    }

    /**
     * With positive, a match in pathFrom, pathTo or a forest subtree returns true and no match
     * returns false. Otherwise a match returns false and no match returns true. An empty set never
     * restricts. A forest of one row has no subtree, so it is skipped.
     */
    private boolean checkAncestors(HistoryEntry.Change c, boolean positive) {
      final Set<ItemIdentity> ancestors = positive ? myQuery.isAncestors : myQuery.notAncestors;
      if (ancestors.isEmpty())
        return true;
      if (c.getPathFrom() != null)
        for (LongIterator it : c.getPathFrom()) {
          if (ancestors.contains(myGetItemId.la(it.value())))
            return positive;
        }
      if (c.getPathTo() != null)
        for (LongIterator it : c.getPathTo()) {
          if (ancestors.contains(myGetItemId.la(it.value())))
            return positive;
        }
      if (c.getForest() != null && c.getForest().size() > 1 && containsAncestorOfQueriesIssues(ancestors, c.getForest()))
        return positive;
      return !positive;
    }

    /**
     * Only runs if the query has issue or project conditions. For each forest row whose item is in
     * the set, it gathers the issue ids in that row's subtree, rows i+1 up to getSubtreeEnd(i).
     * These are sorted and deduplicated, then tested with hasIntersection against the included ids
     * and with hasComplement against the excluded ids, first for issues and then for the issues'
     * projects.
     */
    private boolean containsAncestorOfQueriesIssues(Set<ItemIdentity> ancestors, Forest forest) {
      // check if any ancestor contains queried issues
      if (myQuery.isIssuesSorted.isEmpty() && myQuery.notIssuesSorted.isEmpty() &&
        myQuery.isProjectsSorted.isEmpty() && myQuery.notProjectsSorted.isEmpty())
        return false;
      for (int i = 0, size = forest.size(); i < size; i++) {
        final ItemIdentity item = myGetItemId.la(forest.getRow(i));
        if (ancestors.contains(item)) {
          int m = forest.getSubtreeEnd(i);
          if (m > i + 1) {
            LongArray subIssues = new LongArray(m - i - 1);
            for (LongIterator it : forest.getRows().subList(i + 1, m)) {
              ItemIdentity d = myGetItemId.la(it.value());
              if (CoreIdentities.isIssue(d))
                subIssues.add(d.getLongId());
            }
            if (!subIssues.isEmpty()) {
              subIssues.sortUnique();
              if (!myQuery.isIssuesSorted.isEmpty() || !myQuery.notIssuesSorted.isEmpty()) {
                if (hasIntersection(subIssues, myQuery.isIssuesSorted))
                  return true;
                if (!myQuery.notIssuesSorted.isEmpty() && hasComplement(subIssues, myQuery.notIssuesSorted))
                  return true;
              }
              if (!myQuery.isProjectsSorted.isEmpty() || !myQuery.notProjectsSorted.isEmpty()) {
                if (myProjectResolver == null)
                  myProjectResolver = new BasicIssueProjectCachingResolver(myIssueManager);
                LongList projects = myProjectResolver.getUniqueProjectIdList(subIssues);
                if (hasIntersection(projects, myQuery.isProjectsSorted))
                  return true;
                if (!myQuery.notProjectsSorted.isEmpty() && hasComplement(projects, myQuery.notProjectsSorted))
                  return true;
              }
            }
          }
        }
      }
      return false;
    }
  }

  /**
   * Accepts every entry and returns its own live list, not a copy.
   */
  private static class SimpleHistoryConsumer implements HistoryConsumer {
    private final List<HistoryEntry> myEntries = new ArrayList<HistoryEntry>();

    @Override
    public boolean consume(HistoryEntry entry) {
      myEntries.add(entry);
      return true;
    }

    public List<HistoryEntry> getEntries() {
      return myEntries;
    }
  }
}
