/*
 * Reads and reconstructs structure history kept in database tables: each history entry's id packs
 * a structure id and a version through HistoryUtil.hid, and a structure's entries occupy the id
 * range from hid(structure, 0) up to hid(structure + 1, 0). Every read path builds a query and
 * feeds it to streamEntries, which loads each entry's changes and pushes the resulting
 * HistoryEntry objects into a HistoryConsumer that can stop the stream. Activity queries wrap the
 * caller's consumer in an ActivityFilter that drops entries and changes the current user may not
 * see or that miss the query's ancestor, issue and project criteria. Past forests are rebuilt by
 * replaying entries forward or backward from the nearest cached version or from the latest forest,
 * and the results are kept in a weight-bounded LRU cache.
 */
package com.almworks.jira.structure.services2g.history;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongSet;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.PermissionLevel;
import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.StructureError;
import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api2g.cache.CachingComponent;
import com.almworks.jira.structure.api2g.forest.ArrayForest;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.item.CoreIdentities;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.row.RowManager;
import com.almworks.jira.structure.api2g.v2.MissingRowException;
import com.almworks.jira.structure.api2g.v2.VersionedForest;
import com.almworks.jira.structure.services.ForestPermissionsCache;
import com.almworks.jira.structure.services2g.Encoder;
import com.almworks.jira.structure.services2g.StructureManagerInternals;
import com.almworks.jira.structure.services2g.entity.HistoryChangeAO;
import com.almworks.jira.structure.services2g.entity.HistoryEntryAO;
import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.IndexedLRUCache;
import com.almworks.jira.structure.util.LRUCacheEnv;
import com.almworks.jira.structure.util.La;
import com.almworks.jira.structure.util.StructureUtil;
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

import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedHistoryService implements HistoryService, CachingComponent {
  /**
   * Rows are fetched in pages larger than the limit because ActivityFilter may discard some of
   * them; for a limit of 20 each page holds 30 rows.
   */
  private static final double DB_LIMIT_FACTOR = 1.5;

  private static final Logger logger = LoggerFactory.getLogger(AOBasedHistoryService.class);
  /**
   * Upper bound on the summed ForestVersion weights in the version cache (4,194,304);
   * VersionCacheEnv evicts the eldest entries once the total goes past it.
   */
  private static final int MAX_VERSION_CACHE_SIZE = 4 * 1024 * 1024;
  private final AOHelper myActiveObjects;
  private final StructureManagerInternals myStructureManager;
  private final RowManager myRowManager;
  private final ForestPermissionsCache myPermissionsCache;
  private final IssueManager myIssueManager;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final StrongLazyReference<String> mySqlForLastHid;
  private final StrongLazyReference<String> mySqlMinByDate;

  /**
   * Keyed by history id, so one cached value serves every user; access is checked in
   * getForestVersion before the cache is consulted.
   */
  private final IndexedLRUCache<Long, ForestVersion> myVersionCache = new IndexedLRUCache<Long, ForestVersion>(new VersionCacheEnv());

  public AOBasedHistoryService(AOHelper ao, StructureManagerInternals structureManager, RowManager rowManager, ForestPermissionsCache permissionsCache, IssueManager issueManager, StructureDatabaseProvider databaseProvider) {
    myActiveObjects = ao;
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myPermissionsCache = permissionsCache;
    myIssueManager = issueManager;
    myDatabaseProvider = databaseProvider;

    // In the format, %1$s is the history entry table, %2$s the id column and %3$s the timestamp
    // column; the two bounds limit the aggregate to one structure's id range.
    mySqlForLastHid = myActiveObjects.sql("SELECT MAX(%2$s) FROM %1$s WHERE %2$s >= ? AND %2$s < ?", new Object[] {HistoryEntryAO.class, "C_ID"});
    mySqlMinByDate = myActiveObjects.sql("SELECT MIN(%2$s) FROM %1$s WHERE %2$s >= ? AND %2$s < ? AND %3$s >= ?", new Object[] {HistoryEntryAO.class, "C_ID", "C_TIMESTAMP"});
  }

  @Override
  public void queryActivity(HistoryQuery hq, int limit, HistoryConsumer consumer) {
    ActivityFilter activityFilter = new ActivityFilter(hq, limit, consumer);

    int dbOffset = 0;
    // A non-positive limit means no limit, so everything is read as one page.
    int dbLimit = limit > 0 ? (int) (limit * DB_LIMIT_FACTOR) : Integer.MAX_VALUE;
    while (true) {
      // Paging continues until a page comes back short or the filter has delivered enough; an
      // offset of 0 is passed as -1.
      Query query = new ActivitySQL(hq).sqlQuery(dbOffset == 0 ? -1 : dbOffset, dbLimit);
      // readCount counts only entries handed to the filter, so a stream that stops early also
      // yields a short page and ends the loop.
      int readCount = streamEntries(query, true, activityFilter);
      if (readCount < dbLimit || activityFilter.isEnough())
        break;
      dbOffset += dbLimit;
    }
  }

  @Override
  public void getHistoryEntries(long structureId, int versionFrom, int versionTo, HistoryConsumer consumer) {
    getHistoryEntriesInner(structureId, versionFrom, versionTo, true, consumer);
  }

  @Override
  public List<HistoryEntry> getHistoryEntries(long structureId, int versionFrom, int versionTo) {
    SimpleHistoryConsumer consumer = new SimpleHistoryConsumer();
    getHistoryEntriesInner(structureId, versionFrom, versionTo, true, consumer);
    return consumer.getEntries();
  }

  @Override
  public List<HistoryEntry> getHistoryEntriesWithoutChanges(long structureId, int versionFrom, int versionTo) {
    SimpleHistoryConsumer consumer = new SimpleHistoryConsumer();
    getHistoryEntriesInner(structureId, versionFrom, versionTo, false, consumer);
    return consumer.getEntries();
  }

  private void getHistoryEntriesInner(long structureId, int versionFrom, int versionTo, boolean loadChanges, HistoryConsumer consumer) {
    // versionFrom is exclusive and versionTo inclusive, so equal bounds select nothing;
    // versionFrom 3 and versionTo 5 return versions 4 and 5.
    if (versionTo < versionFrom || versionTo < 0)
      throw new IllegalArgumentException(versionFrom + " " + versionTo);
    if (versionTo == versionFrom) return;

    ImmutableList.Builder<AOHelper.Where> wheres = ImmutableList.builder();
    if (versionFrom >= 0) wheres.add(AOHelper.whereGt("C_ID", HistoryUtil.hid(structureId, versionFrom)));
    else wheres.add(AOHelper.whereGtEq("C_ID", HistoryUtil.hid(structureId, 0)));
    wheres.add(AOHelper.whereLtEq("C_ID", HistoryUtil.hid(structureId, versionTo)));
    Query query = AOHelper.setWhere(myActiveObjects.selectAllFields(HistoryEntryAO.class), wheres.build()).order("C_ID");
    streamEntries(query, loadChanges, consumer);
  }

  @Override
  public int getLatestHistoryEntryVersion(long structureId) {
    // When the structure has no entries, MAX yields SQL NULL, which getLong reads as 0 before it
    // is decoded into a version.
    return HistoryUtil.version(getLong(mySqlForLastHid, HistoryUtil.hid(structureId, 0), HistoryUtil.hid(structureId + 1, 0)));
  }

  @Override
  public int getEarliestHistoryEntryVersionGtEqDate(long structureId, long timestamp) {
    // Takes the lowest id of this structure whose timestamp is at or after the given one; no match
    // again yields 0.
    return HistoryUtil.version(getLong(mySqlMinByDate, HistoryUtil.hid(structureId, 0), HistoryUtil.hid(structureId + 1, 0), timestamp));
  }

  @Override
  public int getEntryCount(long structureId) {
    AOHelper.Where structureLeft = AOHelper.whereGtEq("C_ID", HistoryUtil.hid(structureId, 0));
    AOHelper.Where structureRight = AOHelper.whereLt("C_ID", HistoryUtil.hid(structureId + 1, 0));
    return myActiveObjects.count(HistoryEntryAO.class, structureLeft, structureRight);
  }

  @Override
  public int getEntryCountGtEqDate(long structureId, long timestamp) {
    AOHelper.Where structureLeft = AOHelper.whereGtEq("C_ID", HistoryUtil.hid(structureId, 0));
    AOHelper.Where structureRight = AOHelper.whereLt("C_ID", HistoryUtil.hid(structureId + 1, 0));
    AOHelper.Where dateWhere = AOHelper.whereGtEq("C_TIMESTAMP", timestamp);
    return myActiveObjects.count(HistoryEntryAO.class, structureLeft, structureRight, dateWhere);
  }

  private long getLong(StrongLazyReference<String> sql, Object... values) {
    // Connection, statement and result set are closed together by try-with-resources; SQL failures
    // are rethrown unchecked as StorageSubsystemException.
    try (Connection connection = myActiveObjects.getConnection();
         PreparedStatement statement = myDatabaseProvider.preparedStatement(connection, sql.get());
         ResultSet rs = myDatabaseProvider.setParametersAndExecuteQuery(statement, values))
    {
      if (rs.next()) {
        // Only the first column of the first row is read, which suits the single-aggregate queries
        // built in the constructor.
        return rs.getLong(1);
      }
      return 0;
    } catch (SQLException e) {
      throw new StorageSubsystemException(e);
    }
  }

  private int streamEntries(@NotNull Query query, boolean loadChanges, @NotNull final HistoryConsumer consumer) {
    // The change query is built once with a placeholder entry id of 0L and then reused, its
    // parameter swapped for each entry as that entry is read.
    final Query cQuery = myActiveObjects.selectWhere(HistoryChangeAO.class, true, AOHelper.whereEq("C_HID", 0L))
      .order("C_ID");
    final Object[] cParams = cQuery.getWhereParams();
    final List<HistoryEntry.Change> changes = new ArrayList<HistoryEntry.Change>();
    // Single-element arrays let the anonymous callbacks set the flag and counter that the
    // enclosing method reads afterwards.
    final boolean[] broken = {false};
    final int[] readCount = {0};
    myActiveObjects.stream(HistoryEntryAO.class, query, new EntityStreamCallback<HistoryEntryAO, Long>() {
      @Override
      public void onRowRead(final HistoryEntryAO entryAO) {
        cParams[0] = entryAO.getID();
        cQuery.setWhereParams(cParams);
        // The change list is shared across entries, so it is cleared before each entry; when
        // changes are not loaded, each entry is built with an empty change list.
        changes.clear();
        if (loadChanges) {
          myActiveObjects.stream(HistoryChangeAO.class, cQuery, new EntityStreamCallback<HistoryChangeAO, Long>() {
            @Override
            public void onRowRead(HistoryChangeAO changeAO) {
              try {
                changes.add(new HistoryEntry.Change(
                  HistoryEntryIO.decodeOperation(changeAO.getOperation()),
                  decodeForest(changeAO.getForest()),
                  decodeLongList(changeAO.getPathFrom()), decodeLongList(changeAO.getAfterFrom()),
                  decodeLongList(changeAO.getPathTo()), decodeLongList(changeAO.getAfterTo()),
                  StructureUtil.nni(changeAO.getDirection()),
                  decodeLongList(changeAO.getOriginalRows())));
              } catch (IllegalArgumentException | IOException e) {
                logger.warn("Error constructing HistoryEntry.Change", e);
                // A change that fails to decode marks the stream broken; throwing Enough stops the
                // inner stream, and the check below then stops the outer one, so no entry is
                // passed on with only some of its changes.
                broken[0] = true;
                throw new AOHelper.Enough();
              }
            }
          });
        }
        if (broken[0])
          throw new AOHelper.Enough();

        try {
          HistoryEntry entry = new HistoryEntry(HistoryUtil.structureId(entryAO.getID()),
            HistoryUtil.version(entryAO.getID()),
            entryAO.getPrevVersion(),
            entryAO.getTimestamp(),
            entryAO.getUserKey(), entryAO.getSynchronizer(),
            ImmutableList.copyOf(changes));
          boolean toContinue = consumer.consume(entry);
          // The entry whose consume call returns false is still counted.
          readCount[0]++;
          if (!toContinue)
            throw new AOHelper.Enough();
        } catch (AOHelper.Enough e) {
          // Enough is rethrown as-is so a deliberate stop is not logged as a callback failure.
          throw e;
        } catch (Exception | LinkageError e) {
          logger.warn("Error calling callback", e);
          // Any other failure in building an entry or in the consumer, including linkage errors,
          // is logged and ends the whole stream instead of propagating.
          throw new AOHelper.Enough();
        }
      }
    });
    return readCount[0];
  }

  private Forest decodeForest(String encoded) throws IOException {
    // Null columns stay null so a change without a forest or path keeps it absent.
    return encoded == null ? null : Encoder.decodeForest(encoded);
  }

  private LongList decodeLongList(String encoded) throws IOException {
    return encoded == null ? null : Encoder.decodeLongList(encoded);
  }

  @Override
  public ForestVersion getForestVersion(long structureId, int version) throws StructureException {
    // Access is checked here, before the shared cache, because cached versions carry no per-user
    // filtering.
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      throw StructureError.ITEM_NOT_FOUND.forItem(CoreIdentities.structure(structureId)).withoutMessage();
    }
    try {
      return myVersionCache.get(HistoryUtil.hid(structureId, version));
    } catch (Cache.LoadException e) {
      // The loader throws StructureException directly; it reaches the caller unwrapped, and any
      // other cause becomes an internal error.
      Throwable cause = e.getCause();
      if (cause instanceof StructureException)
        throw (StructureException) cause;
      throw StructureError.INTERNAL_ERROR.causedBy(cause).withoutMessage();
    }
  }

  private ForestVersion getForestVersion0(final long targetHid) throws StructureException {
    long structureId = HistoryUtil.structureId(targetHid);
    final int version = HistoryUtil.version(targetHid);
    VersionedForest vf = myStructureManager.getForestSourceNoAccessCheck(structureId).getLatest();
    final int latest = vf.getVersion().getVersion();
    // Valid versions run from 1 through the latest version of the live forest; anything else is
    // reported as a missing version item.
    if (version < 1 || version > latest)
      throw StructureError.ITEM_NOT_FOUND.forItem(ItemIdentity.longId("com.almworks.jira.structure:type-structure-version", targetHid)).withoutMessage();

    long latestHid = HistoryUtil.hid(structureId, latest);
    long closestHid = latestHid;
    final Forest source;
    // Under the cache lock the nearest cached ids below and above the target, together with the
    // latest id, are the candidates for HistoryUtil.closest, and the chosen forest is fetched in
    // the same locked section.
    synchronized (myVersionCache.getLock()) {
      closestHid = HistoryUtil.closest(targetHid, StructureUtil.nnl(myVersionCache.floorKey(targetHid)), closestHid);
      closestHid = HistoryUtil.closest(targetHid, StructureUtil.nnl(myVersionCache.ceilingKey(targetHid)), closestHid);
      if (closestHid == latestHid)
        source = vf.getForest();
      else
        source = myVersionCache.access(closestHid).fullForest;
    }
    // The source forest is copied so replaying history never alters the cached or live forest.
    final ArrayForest forest = source.copy();
    final boolean asc = closestHid < targetHid;
    long fromHid = Math.min(closestHid, targetHid);
    long toHid = Math.max(closestHid, targetHid);

    // Going forward the range is (closest, target] in ascending order; going backward it is
    // [target, closest] in descending order, so the target entry is always read and is the last
    // one needed.
    Query query = myActiveObjects.selectWhere(HistoryEntryAO.class, true, asc ? AOHelper.whereGt("C_ID", fromHid) : AOHelper.whereGtEq("C_ID", fromHid), AOHelper.whereLtEq("C_ID", toHid)).order("C_ID" + (asc ? " ASC" : " DESC"));
    final HistoryEntry[] targetEntry = {null};
    // consume cannot throw checked exceptions, so a StructureException is stored here and rethrown
    // after streaming ends.
    final StructureException[] thrown = {null};

    streamEntries(query, true, new HistoryConsumer() {
      @Override
      public boolean consume(HistoryEntry entry) {
        assert asc ? entry.getVersion() <= HistoryUtil.version(targetHid) : entry.getVersion() >= HistoryUtil.version(targetHid);
        ArrayForest forestForEntry = forest;
        if (entry.getVersion() == HistoryUtil.version(targetHid)) {
          targetEntry[0] = entry;
          // When going backward the forest already has the target version's shape before its own
          // entry is undone, so that entry is inverted on a throwaway copy; the entry is still
          // read because ForestVersion needs it.
          if (!asc)
            forestForEntry = forest.copy();
        }
        try {
          if (asc)
            HistoryUtil.apply(forestForEntry, entry, true);
          else
            HistoryUtil.applyInverse(forestForEntry, entry, true);
          // Returning false once the target entry is applied stops the stream.
          return targetEntry[0] != entry;
        } catch (StructureException e) {
          thrown[0] = e;
          return false;
        }
      }
    });
    if (thrown[0] != null)
      throw thrown[0];
    // If no entry carries the target version, the version is reported as missing even though it is
    // within range.
    if (targetEntry[0] == null)
      throw StructureError.ITEM_NOT_FOUND.forItem(ItemIdentity.longId("com.almworks.jira.structure:type-structure-version", targetHid)).withoutMessage();

    // The replayed forest is made immutable because the result is shared through the cache.
    return new ForestVersion(forest.makeImmutable(), targetEntry[0]);
  }

  @Override
  public void clearCaches() {
    myVersionCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
  }

  private class VersionCacheEnv extends LRUCacheEnv<Long, ForestVersion> {
    @Override
    public ForestVersion loadValue(Long hid) throws Exception {
      // Runs on a cache miss; exceptions reach callers wrapped in Cache.LoadException, which
      // getForestVersion unwraps.
      return getForestVersion0(hid);
    }

    @Override
    public int getWeight(ForestVersion value) {
      return value.weight;
    }

    @Override
    public boolean removeEldestEntry(Map.Entry<Long, ForestVersion> eldest, LinkedHashMap<Long, ForestVersion> cache, int totalWeight) {
      // Eviction depends only on total weight, so several eldest entries may go after one large
      // insertion.
      return totalWeight > MAX_VERSION_CACHE_SIZE;
    }
  }

  /**
   * Accepts every entry and never stops the stream; the list it returns is its own mutable list.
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

  private class ActivityFilter implements HistoryConsumer {
    private final HistoryQuery myQuery;
    private final int myLimit;
    private final HistoryConsumer myDelegate;

    /**
     * Memoized so each structure's view permission is checked once per activity query.
     */
    private final La<Long, Boolean> myStructureVisible = new La<Long, Boolean>() {
      @Override
      public Boolean la(Long argument) {
        return myStructureManager.isAccessible(argument, PermissionLevel.VIEW);
      }
    }.memoize();

    /**
     * Resolves a row to its item; rows the row manager no longer has map to null and thus match no
     * ancestor.
     */
    private final La<Long, ItemIdentity> myGetItemId = new La<Long, ItemIdentity>() {
      @Override
      public ItemIdentity la(Long argument) {
        try {
          return myRowManager.getRow(argument).getItemId();
        } catch (MissingRowException ignored) {
        }
        return null;
      }
    }.memoize();

    /**
     * Created on first use, and only when project criteria must be evaluated.
     */
    private BulkIssueProjectResolver myProjectResolver;
    private int myCount = 0;
    private boolean myEnough = false;

    public ActivityFilter(HistoryQuery query, int limit, HistoryConsumer delegate) {
      myQuery = query;
      myLimit = limit;
      myDelegate = delegate;
    }

    @Override
    public boolean consume(HistoryEntry entry) {
      entry = checkVisibility(entry);
      if (entry != null && checkAncestors(entry)) {
        // Only entries that pass the filters count toward the limit; a delegate refusal or
        // reaching the limit sets the flag that queryActivity uses to stop paging.
        if (!myDelegate.consume(entry) || myLimit > 0 && ++myCount >= myLimit) {
          myEnough = true;
          return false;
        }
      }
      return true;
    }

    public boolean isEnough() {
      return myEnough;
    }

    private HistoryEntry checkVisibility(HistoryEntry entry) {
      // With security overridden, entries pass without permission filtering.
      if (StructureAuth.isSecurityOverridden())
        return entry;
      if (!myStructureVisible.la(entry.getStructure()))
        return null;
      return filterItems(entry);
    }

    private HistoryEntry filterItems(HistoryEntry e) {
      List<HistoryEntry.Change> changes = null;
      // The copy is made lazily: while every change is unchanged the original entry is returned,
      // and the first altered change copies the changes before it; for changes a, b, c where b
      // becomes fully hidden, the result holds a and c.
      int i = 0;
      for (HistoryEntry.Change change : e.getChanges()) {
        HistoryEntry.Change filtered = filterItems(change);
        if (filtered == change) {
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
      // An entry whose changes are all hidden is dropped entirely.
      if (changes.isEmpty())
        return null;
      return new HistoryEntry(e.getStructure(), e.getVersion(), e.getPrevVersion(), e.getTimestamp(), e.getUserKey(), e.getSynchronizer(), Collections.unmodifiableList(changes));
    }

    private HistoryEntry.Change filterItems(HistoryEntry.Change c) {
      // Changes without a forest carry no rows to check and are kept unchanged.
      if (c.getForest() == null)
        return c;
      final LongSet invisible = myPermissionsCache.getInvisibleRows(c.getForest().getRows(), StructureAuth.getUser());
      if (invisible.isEmpty())
        return c;
      // filterSoft returns the same forest instance when nothing is removed, which is caught just
      // below.
      Forest filtered = c.getForest().filterSoft(new La<Long, Boolean>() {
        @Override
        public Boolean la(Long argument) {
          return !invisible.contains(argument);
        }
      });
      if (filtered.isEmpty())
        return null;
      if (filtered == c.getForest())
        return c;
      LongArray originalRows = null;
      // originalRows runs parallel to the forest rows, so each row is mapped to its original row
      // value and that value is then read back for every row left after filtering.
      if (c.getOriginalRows() != null) {
        LongLongHppcOpenHashMap originals = new LongLongHppcOpenHashMap(c.getForest().size());
        for (int i = 0, n = c.getForest().size(); i < n; i ++) {
          originals.put(c.getForest().getRow(i), c.getOriginalRows().get(i));
        }
        originalRows = new LongArray(filtered.size());
        for (LongIterator it : (LongList) filtered.getRows()) originalRows.add(originals.get(it.value()));
      }
      return new HistoryEntry.Change(c.getOperation(), filtered, c.getPathFrom(), c.getAfterFrom(), c.getPathTo(), c.getAfterTo(), c.getDirection(), originalRows);
    }

    private boolean checkAncestors(HistoryEntry entry) {
      for (HistoryEntry.Change c : entry.getChanges()) {
        // An entry passes when at least one change satisfies both the required-ancestor and the
        // excluded-ancestor conditions.
        if (checkAncestors(c, true) && checkAncestors(c, false))
          return true;
      }
      return false;
    }

    private boolean checkAncestors(HistoryEntry.Change c, boolean positive) {
      Set<ItemIdentity> ancestors = positive ? myQuery.isAncestors : myQuery.notAncestors;
      // An empty ancestor set imposes no condition on either side.
      if (ancestors.isEmpty())
        return true;
      if (c.getPathFrom() != null) {
        for (LongIterator it : c.getPathFrom()) {
          // A match proves the positive condition and fails the negative one; with no match the
          // result is the opposite.
          if (ancestors.contains(myGetItemId.la(it.value())))
            return positive;
        }
      }
      if (c.getPathTo() != null) {
        for (LongIterator it : c.getPathTo()) {
          if (ancestors.contains(myGetItemId.la(it.value())))
            return positive;
        }
      }
      // A forest of one row has nothing beneath it, so only larger forests are searched for
      // ancestors of the query's issues.
      if (c.getForest() != null && c.getForest().size() > 1) {
        if (containsAncestorOfQueriesIssues(ancestors, c.getForest()))
          return positive;
      }
      return !positive;
    }

    private boolean containsAncestorOfQueriesIssues(Set<ItemIdentity> ancestors, Forest forest) {
      // Without issue or project criteria no subtree is examined and no projects are resolved.
      if (myQuery.isIssuesSorted.isEmpty() && myQuery.notIssuesSorted.isEmpty() && myQuery.isProjectsSorted.isEmpty() && myQuery.notProjectsSorted.isEmpty())
        return false;   // do not resolve projects of issues if we do not look in them

      for (int i = 0, n = forest.size(); i < n; i ++) {
        if (ancestors.contains(myGetItemId.la(forest.getRow(i)))) {
          // Rows from i + 1 up to m are the matching row's subtree; m equal to i + 1 means the row
          // has no children.
          int m = forest.getSubtreeEnd(i);
          if (m > i + 1) {
            LongArray subIssues = new LongArray(m - i - 1);
            for (LongIterator it : (LongList) forest.getRows().subList(i + 1, m)) {
              ItemIdentity itemId = myGetItemId.la(it.value());
              if (CoreIdentities.isIssue(itemId))
                subIssues.add(itemId.getLongId());
            }
            if (!subIssues.isEmpty()) {
              // Sorting and removing duplicates keeps the subtree issue ids in sorted form for
              // comparison with the query's sorted lists.
              subIssues.sortUnique();
              if (!myQuery.isIssuesSorted.isEmpty() || !myQuery.notIssuesSorted.isEmpty()) {
                if (LongCollections.hasIntersection(subIssues, myQuery.isIssuesSorted))
                  return true;
                if (!myQuery.notIssuesSorted.isEmpty() && LongCollections.hasComplement(subIssues, myQuery.notIssuesSorted))
                  return true;
              }

              if (!myQuery.isProjectsSorted.isEmpty() || !myQuery.notProjectsSorted.isEmpty()) {
                if (myProjectResolver == null)
                  myProjectResolver = new BasicIssueProjectCachingResolver(myIssueManager);
                // Projects are resolved only for issues beneath a matching ancestor, and the
                // resolver is reused for every later change in this query.
                LongList projects = myProjectResolver.getUniqueProjectIdList(subIssues);
                if (LongCollections.hasIntersection(projects, myQuery.isProjectsSorted))
                  return true;
                if (!myQuery.notProjectsSorted.isEmpty() && LongCollections.hasComplement(projects, myQuery.notProjectsSorted))
                  return true;
              }
            }
          }
        }
      }
      return false;
    }
  }
}
