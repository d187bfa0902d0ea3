package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.perfstats.NodeInfo;
import com.almworks.jira.structure.api.perfstats.PerformanceLogProvider;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.EventAO;
import com.almworks.jira.structure.db.EventNodeSignatureAO;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The database-backed item tracker of a cluster: each node writes its item events into its own range (partition) of
 * event ids of the EventAO table and reads the events of the other live nodes. This one writes a node's changes at
 * once, in the recording thread; {@link AOBasedThreadedItemTracker}, which shares the types here, writes through a queue.
 */
public class AOBasedItemTracker implements ItemTracker, PerformanceLogProvider, ClearableItemTracker {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedItemTracker.class);
  private static final String LOCKID_SIGNATURES = "ievent-signature-lock";
  private static final String CACHEID_SIGNATURES = "ieventNodeSignatures";
  private static final String CACHEID_EVENTS = "ievents";
  /**
   * The signature cache holds a single entry under this key; the signature lock is taken under the
   * same key.
   */
  private static final int SIGNATURE_CACHE_SINGLETON_KEY = 0;
  /** Larger batches are not written: the node takes a new partition instead, and the other nodes reset. */
  private static final int MAX_WRITTEN_BATCH = 500;

  private final Env myEnv;
  private final AOHelper myActiveObjects;
  private final ItemTypeRegistry myTypeRegistry;
  private final SyncToolsFactory mySyncToolsFactory;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final RemoteChangesAwareItemTracker myDelegate;
  private final Cache<Integer, Integer> mySignatureCache;
  private final Cache<String, Long> myLastEventCache;
  /**
   * Each signature load returns a new count, so every reload caches a different value.
   */
  private final AtomicInteger mySignatureLoadCount = new AtomicInteger(0);
  /**
   * Guards validateBeforeReading: a call that does not get the flag skips the database check and
   * logs it.
   */
  private final AtomicBoolean myLoadRemoteFlag = new AtomicBoolean(false);
  /**
   * Remote events queued by EventsLoader during validateBeforeReading, handed to the delegate and
   * cleared there.
   */
  private final List<ItemEvent> myPendingEvents = new ArrayList<>();
  /**
   * Rows with C_ID in [from, to); used both to read and to delete a partition's events.
   */
  private final StrongLazyReference<String> myEventRangeCondition;
  /**
   * The highest stored event id in [from, to), to find where reading of a remote partition
   * resumes.
   */
  private final StrongLazyReference<String> myMaxEidSql;
  private final StrongLazyReference<String> myNodeId = new StrongLazyReference<String>() {
    @Override
    protected String load() {
      return myEnv.getNodeId();
    }
  };
  private final StrongLazyReference<Locker<Integer>> mySignatureLocker = new StrongLazyReference<Locker<Integer>>() {
    @Override
    protected Locker<Integer> load() {
      return mySyncToolsFactory.getLocker(LOCKID_SIGNATURES, 5);
    }
  };
  /**
   * Always replaced whole, never changed in place, so readers may iterate it without a lock; only
   * each state's next id moves.
   */
  private volatile Map<String, NodeEventState> myNodeEventStates = new HashMap<>();
  /**
   * 0 means this node holds no partition: the next write takes one instead of writing.
   */
  private volatile int myNodeSignature = 0;
  /**
   * The next id to write in this node's partition [myNextEventId, myMaxEventId); changed only
   * under this object's monitor.
   */
  private long myNextEventId = 0;
  private long myMaxEventId = 0;

  public AOBasedItemTracker(AOHelper activeObjects, ItemTypeRegistry typeRegistry, SyncToolsFactory syncToolsFactory,
    StructureDatabaseProvider databaseProvider, RemoteChangesAwareItemTracker delegate, Env env)
  {
    myActiveObjects = activeObjects;
    myTypeRegistry = typeRegistry;
    mySyncToolsFactory = syncToolsFactory;
    myDatabaseProvider = databaseProvider;
    myDelegate = delegate;
    myEnv = env;
    // %1$s becomes C_ID, giving "C_ID >= ? AND C_ID < ?".
    myEventRangeCondition = myActiveObjects.sql("%1$s >= ? AND %1$s < ?", new Object[] {"C_ID"});
    myMaxEidSql = myActiveObjects.sql("SELECT MAX(%1$s) FROM %2$s WHERE %1$s >= ? AND %1$s < ?", new Object[] {
      "C_ID", EventAO.class});
    // Expiry is given in seconds: 300 for the events cache, 1800 for signatures.
    myLastEventCache = myEnv.getCache(CACHEID_EVENTS, new EventsLoader(), TimeUnit.MINUTES.toSeconds(5));
    mySignatureCache = myEnv.getCache(CACHEID_SIGNATURES, new SignatureLoader(), TimeUnit.MINUTES.toSeconds(30));
  }

  @NotNull
  @Override
  public DataVersion getCurrentVersion() {
    // Before answering, remote events and partition changes are loaded from the database into the
    // delegate.
    validateBeforeReadingSafe();
    return myDelegate.getCurrentVersion();
  }

  @NotNull
  @Override
  public ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    validateBeforeReadingSafe();
    return myDelegate.getUpdate(fromVersion);
  }

  @Override
  public void recordChange(ItemIdentity id) {
    recordChanges(Collections.singletonList(id));
  }

  @Override
  public void recordChanges(Iterable<ItemIdentity> ids) {
    // Null ids are not written; the delegate still gets the ids exactly as passed.
    List<ItemIdentity> items = new ArrayList<>();
    for (ItemIdentity id : ids) {
      if (id != null) items.add(id);
    }
    if (!items.isEmpty()) writeEvents(items);
    // The delegate records the changes even when no events were written, i.e. when the node
    // re-signed instead.
    myDelegate.recordChanges(ids);
  }

  private synchronized void writeEvents(List<ItemIdentity> items) {
    // Loads signatures first: when this node's row is gone, the load sets the signature to 0 and
    // this write re-signs.
    validate(mySignatureCache, SIGNATURE_CACHE_SINGLETON_KEY);
    // A batch that is too large or does not fit the partition is not written; the node re-signs,
    // which clears its partition and makes other nodes reset. E.g. partition [1, 1000001) with
    // next id 999800 and 300 items: 1000100 > 1000001, so it re-signs.
    if (myNodeSignature == 0 || items.size() > MAX_WRITTEN_BATCH || myNextEventId + items.size() > myMaxEventId) {
      logger.info("{}: update size {}, partition state [{}, {}], reinitializing signature", this, items.size(), myNextEventId, myMaxEventId);
      updateNodeSignature();
      return;
    }
    // The ids are reserved before the rows are created.
    long nextId = myNextEventId;
    myNextEventId += items.size();
    // One timestamp for the whole batch.
    long now = System.currentTimeMillis();
    for (ItemIdentity id : items) {
      // A long id is stored with a null string id; a string id is stored with 0 as its long id.
      myActiveObjects.create(EventAO.class, new DBParam("C_ID", nextId++),
        new DBParam("C_TIMESTAMP", now),
        new DBParam("C_TYPEID", myTypeRegistry.getOrCreateTypeId(id.getItemType())),
        new DBParam("C_ITEMID", id.isLongId() ? id.getLongId() : 0),
        new DBParam("C_ITEMSID", id.isStringId() ? id.getStringId() : null));
    }
    myLastEventCache.invalidate(myNodeId.get());
    logger.debug("{} wrote {} ids: {}", this, items.size(), items);
  }

  @Override
  public void reset() {
    // Only the delegate is reset; partitions and stored events stay.
    myDelegate.reset();
  }

  @Override
  public void cleanup() {
    try {
      logger.info("Clearing item tracker events");
      // Events are deleted first, then the partitions, under the same signature lock that
      // assignSignature takes.
      int count = myActiveObjects.delete(EventAO.class);
      logger.info("Item tracker events cleared: {}", count);
      mySignatureLocker.get().withLock(SIGNATURE_CACHE_SINGLETON_KEY, new StructureCallable<Object>() {
        @Override
        public Object call() {
          int deleted = myActiveObjects.delete(EventNodeSignatureAO.class);
          logger.info("Event partitions deleted: {}", deleted);
          return null;
        }
      });
      synchronized (this) {
        // 0: the next write takes a new partition.
        myNodeSignature = 0;
      }
      myNodeEventStates = Collections.emptyMap();
      myLastEventCache.invalidateAll();
      mySignatureCache.invalidateAll();
    } catch (StructureException e) {
      // A lock failure is turned into an AssertionError rather than passed on as a checked
      // exception.
      throw new AssertionError(e);
    } finally {
      // The delegate is reset even when clearing fails.
      reset();
    }
  }

  @Override
  public NodeInfo getLogs() {
    // Does not load the node id; "?" is shown until it has been loaded.
    String nodeId = myNodeId.getIfPresent();
    return NodeInfo.branch("AOBasedItemTracker", PerformanceLogProvider.objectsToLeaves(Arrays.asList(
      "node: " + (nodeId == null ? "?" : nodeId),
      "signature: " + Integer.toOctalString(myNodeSignature),
      "partition: " + myNextEventId + ".." + myMaxEventId
    )));
  }

  @Override
  public String toString() {
    String nodeId = myNodeId.getIfPresent();
    // %08x: the signature as eight hex digits.
    return String.format("AOBasedItemTracker[n:%s, s:%08x]", nodeId == null ? "?" : nodeId, myNodeSignature);
  }

  private void validateBeforeReadingSafe() {
    if (!Util.withFlag(myLoadRemoteFlag, this::validateBeforeReading))
      logger.debug("Check DB for new events was skipped");
  }

  private void validateBeforeReading() {
    validate(mySignatureCache, SIGNATURE_CACHE_SINGLETON_KEY);
    // One entry per remote node; each load appends that node's new events to myPendingEvents.
    for (String nodeId : myNodeEventStates.keySet()) {
      validate(myLastEventCache, nodeId);
    }
    if (!myPendingEvents.isEmpty()) {
      // Events of several nodes are sorted by timestamp; the sort is stable, so equal timestamps
      // keep the order they were read in.
      Collections.sort(myPendingEvents);
      List<ItemIdentity> ids = new ArrayList<>(myPendingEvents.size());
      for (ItemEvent event : myPendingEvents) {
        ItemIdentity id = createIdentity(event);
        // Events whose item type cannot be resolved are dropped.
        if (id != null) ids.add(id);
      }
      logger.debug("{}: recording incoming {} changes: {}", this, ids.size(), myPendingEvents);
      myDelegate.recordRemoteChanges(ids);
      myPendingEvents.clear();
    }
  }

  /**
   * Reading the cache loads a missing or expired entry; a failed load is only logged, so reading
   * goes on with the state already held.
   */
  private static <K> void validate(Cache<K, ?> cache, @NotNull K key) {
    try {
      cache.get(key);
    } catch (Cache.LoadException e) {
      logger.error("error validating cache", e.getCause());
    }
  }

  private ItemIdentity createIdentity(ItemEvent event) {
    try {
      return Util.itemId(myTypeRegistry.getTypeKey(event.typeId), event.itemId, event.itemSid);
    } catch (ItemTypeNotFoundException | IllegalArgumentException e) {
      logger.warn("cannot resolve item type {}", event.typeId, e);
      return null;
    }
  }

  /** Takes (or re-signs) this node's partition and clears it; the other nodes reset on seeing the new signature. */
  private synchronized void updateNodeSignature() {
    // A new signature; remote nodes reset when the signature they hold for this node changes.
    final int signature = StructureUtil.createRuntimeSignature();
    try {
      // Under the signature lock, so concurrent assignments cannot both start a partition at the
      // same max.
      mySignatureLocker.get().withLock(SIGNATURE_CACHE_SINGLETON_KEY, new StructureCallable<Object>() {
        @Override
        public Object call() {
          assignSignature(signature);
          return null;
        }
      });
    } catch (StructureException e) {
      throw new AssertionError(e);
    }
    // Set only after the row is saved and the partition cleared.
    myNodeSignature = signature;
    // Signatures are loaded again on the next read, so this node's presence is checked against the
    // new row.
    mySignatureCache.invalidate(SIGNATURE_CACHE_SINGLETON_KEY);
    logger.info("{} initialized with partition {}..{}", this, myNextEventId, myMaxEventId);
  }

  private void assignSignature(int signature) {
    String nodeId = myNodeId.get();
    long from = 0;
    long to = 0;
    boolean found = false;
    // A new partition starts after every existing one, and never below the starting id (1 in
    // production).
    long max = myEnv.getStartingEventId();
    for (EventNodeSignatureAO ao : myActiveObjects.find(EventNodeSignatureAO.class)) {
      if (nodeId.equals(ao.getNodeId())) {
        // Every row of this node is re-signed; the range of the last one found is used.
        if (found) logger.error("duplicate rows for node {}", nodeId);
        ao.setSignature(signature);
        ao.setUpdated(System.currentTimeMillis());
        AOHelper.save(ao);
        from = ao.getMinEid();
        to = ao.getMaxEid();
        found = true;
      }
      // The max covers the rows of all nodes, dead ones included, so no range is handed out twice
      // while its row exists.
      max = Math.max(max, ao.getMaxEid());
    }
    if (!found) {
      // E.g. the highest existing partition end is 1000001 and the size is 1000000: the new
      // partition is [1000001, 2000001).
      from = max;
      to = max + myEnv.getSingleNodePartitionSize();
      myActiveObjects.create(EventNodeSignatureAO.class,
        new DBParam("C_NODE", nodeId),
        new DBParam("C_SIGN", signature),
        new DBParam("C_MINEID", from),
        new DBParam("C_MAXEID", to),
        new DBParam("C_UPDATED", System.currentTimeMillis()));
    }
    // Old events are deleted so readers do not take them for new ones; writing starts again at the
    // partition start.
    int deleted = myActiveObjects.deleteWithSQL(EventAO.class, myEventRangeCondition.get(), from, to);
    if (deleted > 0) logger.debug("{} has removed {} old events", this, deleted);
    myNextEventId = from;
    myMaxEventId = to;
  }

  /**
   * The cached value is the next id to read in a remote node's partition; this node and unknown
   * nodes give 0.
   */
  private class EventsLoader implements Cache.Loader<String, Long> {
    @NotNull
    @Override
    public Long load(@NotNull String key) {
      NodeEventState state = myNodeEventStates.get(key);
      if (state == null) return 0L;
      long nextEventId = state.getNextEventId();
      EventAO[] events = myActiveObjects.find(EventAO.class, myEventRangeCondition.get(), nextEventId, state.getMaxEventId());
      if (events != null && events.length > 0) {
        for (EventAO event : events) {
          myPendingEvents.add(new ItemEvent(event.getTimestamp(), event.getTypeId(), event.getItemId(), event.getItemSid()));
          // The next id moves one past the highest id read, so each event is queued only once.
          nextEventId = Math.max(nextEventId, event.getId() + 1);
        }
        // Moved only when events were found.
        state.setNextEventId(nextEventId);
      }
      return nextEventId;
    }
  }

  private class SignatureLoader implements Cache.Loader<Integer, Integer> {
    @NotNull
    @Override
    public Integer load(@NotNull Integer key) {
      boolean resetEvents = false;
      Map<String, NodeEventState> currentMap = myNodeEventStates;
      String thisNode = myNodeId.get();
      HashMap<String, NodeEventState> newMap = new HashMap<>();
      boolean localNodeFound = false;
      // This node's own row only marks it present; rows of nodes that are not alive are left out,
      // so their events are no longer read.
      for (EventNodeSignatureAO ao : myActiveObjects.find(EventNodeSignatureAO.class)) {
        String nodeId = ao.getNodeId();
        if (thisNode.equals(nodeId)) {
          localNodeFound = true;
          continue;
        }
        if (!myEnv.isNodeAlive(nodeId)) continue;
        NodeEventState currentState = currentMap.get(nodeId);
        // A new or re-signed node is read from after its stored events; earlier events are not
        // replayed, so the delegate is reset.
        if (currentState == null || currentState.getSignature() != ao.getSignature()) {
          NodeEventState state = new NodeEventState(nodeId, ao.getSignature(), getNextEventId(ao.getMinEid(), ao.getMaxEid()), ao.getMaxEid());
          newMap.put(nodeId, state);
          resetEvents = true;
          logger.info("{} has discovered {}", AOBasedItemTracker.this, state);
        } else {
          newMap.put(nodeId, currentState);
        }
      }
      // Published whole and unmodifiable; nodes that are gone or not alive drop out.
      myNodeEventStates = Collections.unmodifiableMap(newMap);
      if (resetEvents) myDelegate.reset();
      // This node's row is gone (e.g. after cleanup): the next write takes a new partition.
      if (!localNodeFound) myNodeSignature = 0;
      return mySignatureLoadCount.incrementAndGet();
    }

    /**
     * One past the highest stored id in [minEid, maxEid), or minEid when the partition is empty.
     * E.g. [1000001, 2000001) with highest id 1000041 gives 1000042.
     */
    private long getNextEventId(long minEid, long maxEid) {
      long nextId = minEid;
      try (Connection connection = myActiveObjects.getConnection();
           PreparedStatement st = myDatabaseProvider.preparedStatement(connection, myMaxEidSql.get());
           ResultSet rs = myDatabaseProvider.setParametersAndExecuteQuery(st, minEid, maxEid))
      {
        if (rs.next()) {
          Long value = myDatabaseProvider.getResult(rs, 1, Long.class);
          if (value == null || rs.wasNull()) return nextId;
          // An id outside the partition is logged and reading starts at the partition end, so
          // nothing more is read from it.
          if (value < minEid || value >= maxEid) {
            logger.error("invalid value received from the database for partition [{}..{}) - {}", minEid, maxEid, value);
            nextId = maxEid;
          } else {
            nextId = Math.max(nextId, value + 1);
          }
        }
      } catch (SQLException e) {
        throw new StorageSubsystemException(e);
      }
      return nextId;
    }
  }
  /**
   * What the tracker asks of the cluster: this node's id, whether a node is alive, caches, and the event id ranges.
   */
  public interface Env {
    String getNodeId();

    boolean isNodeAlive(String nodeId);

    <K, V> Cache<K, V> getCache(String name, Cache.Loader<K, V> loader, long expireSeconds);

    /**
     * The first id of the first partition.
     */
    long getStartingEventId();

    /**
     * How many event ids each node's partition holds.
     */
    long getSingleNodePartitionSize();
  }

  /**
   * The cluster environment: node ids and liveness from the cluster manager, caches from the sync
   * tools.
   */
  public static class ProductionEnv implements Env {
    private final ClusterManager myClusterManager;
    private final SyncToolsFactory mySyncTools;

    public ProductionEnv(ClusterManager clusterManager, SyncToolsFactory syncTools) {
      myClusterManager = clusterManager;
      mySyncTools = syncTools;
    }

    @Override
    public String getNodeId() {
      // A null node id becomes the string "null".
      return String.valueOf(myClusterManager.getNodeId());
    }

    @Override
    public boolean isNodeAlive(String nodeId) {
      for (Node node : myClusterManager.findLiveNodes()) {
        if (nodeId.equals(node.getNodeId())) return true;
      }
      return false;
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, Cache.Loader<K, V> loader, long expireSeconds) {
      return mySyncTools.getCache(name, CommonCacheSettings.expireInSeconds("structure.aobit." + name + ".timeout", expireSeconds), loader);
    }

    @Override
    public long getStartingEventId() {
      return 1;
    }

    @Override
    public long getSingleNodePartitionSize() {
      // 1000000 ids per node unless the dark feature sets another size.
      return DarkFeatures.getInteger("structure.aobit.partitionSize", 1000000);
    }
  }

  /**
   * An item event as stored: when, the item type's id, and the item's long or string id. Ordered by time.
   */
  static final class ItemEvent implements Comparable<ItemEvent> {
    final long timestamp;
    final int typeId;
    final long itemId;
    final String itemSid;

    ItemEvent(long timestamp, int typeId, long itemId, String itemSid) {
      this.timestamp = timestamp;
      this.typeId = typeId;
      this.itemId = itemId;
      this.itemSid = itemSid;
    }

    @Override
    public int compareTo(@NotNull ItemEvent o) {
      // Ordered by timestamp only: events at the same time compare equal, which is not consistent
      // with equals.
      return Long.compare(timestamp, o.timestamp);
    }

    @Override
    public String toString() {
      return typeId + ":" + (itemSid != null ? itemSid : String.valueOf(itemId)) + "@" + timestamp;
    }
  }

  /**
   * A remote node's partition [nextEventId, maxEventId) under its signature, and how far its events have been read.
   */
  static final class NodeEventState {
    private final String myNodeId;
    private final int mySignature;
    private final long myMaxEventId;
    /**
     * Volatile: set by the events loader and read from other threads.
     */
    private volatile long myNextEventId;

    NodeEventState(String nodeId, int signature, long nextEventId, long maxEventId) {
      myNodeId = nodeId;
      mySignature = signature;
      myNextEventId = nextEventId;
      myMaxEventId = maxEventId;
    }

    int getSignature() {
      return mySignature;
    }

    long getNextEventId() {
      return myNextEventId;
    }

    void setNextEventId(long nextEventId) {
      myNextEventId = nextEventId;
    }

    long getMaxEventId() {
      return myMaxEventId;
    }

    @Override
    public String toString() {
      return String.format("node %s [s:%08x, next:%d, max:%d]", myNodeId, mySignature, myNextEventId, myMaxEventId);
    }
  }
}
