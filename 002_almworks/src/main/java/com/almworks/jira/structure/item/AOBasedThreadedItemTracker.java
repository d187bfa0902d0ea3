/*
 * Shares item changes between cluster nodes by way of database event rows, while also passing
 * every change straight to a local delegate tracker. recordChanges puts identities into an
 * in-memory queue; a background thread drains it and writes EventAO rows with ids taken from this
 * node's partition, a range [min, max) registered in an EventNodeSignatureAO row together with a
 * random signature. Before reads, the signature cache reloads the partitions of other live nodes
 * and the per-node events cache pulls their new rows into myPendingEvents, which are then handed
 * to the delegate as remote changes. A signature of zero means no partition is held, and the next
 * write cycle claims one again.
 */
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
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureCallable;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.EventAO;
import com.almworks.jira.structure.db.EventNodeSignatureAO;
import com.almworks.jira.structure.item.AOBasedItemTracker.ItemEvent;
import com.almworks.jira.structure.item.AOBasedItemTracker.NodeEventState;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.JiraThreadEnv;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.Locker;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedThreadedItemTracker implements ItemTracker, PerformanceLogProvider, ClearableItemTracker {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedThreadedItemTracker.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);
  /**
   * Bin limits for the queue-size statistic reported from start().
   */
  private static final int[] QUEUE_SIZE_DISTR = {5, 10, 50, 100, 500, 1000, 2000};
  private static final String LOCKID_SIGNATURES = "ievent-signature-lock";
  private static final String CACHEID_SIGNATURES = "ieventNodeSignatures";
  private static final String CACHEID_EVENTS = "ievents";
  private static final int SIGNATURE_CACHE_SINGLETON_KEY = 0;

  private final AOBasedItemTracker.Env myEnv;
  private final AOHelper myActiveObjects;
  private final ItemTypeRegistry myTypeRegistry;
  private final SyncToolsFactory mySyncToolsFactory;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final RemoteChangesAwareItemTracker myDelegate;
  /**
   * Zero means this node has no partition claimed; doJob, processEvents and SignatureLoader reset
   * it to zero to force a fresh claim.
   */
  private volatile int myNodeSignature = 0;
  /**
   * Next event id to write and the exclusive end of this node's partition; set by assignSignature
   * and advanced by writeDatabase.
   */
  private long myNextEventId = 0;
  private long myMaxEventId = 0;
  /**
   * Tracked state of each live remote node, keyed by node id; replaced as a whole rather than
   * changed in place.
   */
  private volatile Map<String, NodeEventState> myNodeEventStates = new HashMap<String, NodeEventState>();


  private final StrongLazyReference<String> myNodeId = new StrongLazyReference<String>() {
    @Override
    protected String load() {
      return myEnv.getNodeId();
    }
  };
  private final Cache<Integer, Integer> mySignatureCache;
  private final AtomicInteger mySignatureLoadCount = new AtomicInteger(0);
  private final Cache<String, Long> myLastEventCache;

  private final StrongLazyReference<Locker<Integer>> mySignatureLocker = new StrongLazyReference<Locker<Integer>>() {
    @Override
    protected Locker<Integer> load() {
      return mySyncToolsFactory.getLocker(LOCKID_SIGNATURES, 5);
    }
  };

  /**
   * Remote events collected by EventsLoader and drained into the delegate by
   * validateBeforeReading.
   */
  private final List<ItemEvent> myPendingEvents = new ArrayList<ItemEvent>();
  private final StrongLazyReference<String> myEventRangeCondition;
  private final StrongLazyReference<String> myMaxEidSql;
  private final AtomicBoolean myThreadProtectionFlag = new AtomicBoolean(false);
  private Thread myQueueThread;
  private final AtomicInteger myThreadSequence = new AtomicInteger(0);
  private volatile boolean myStopping = false;
  private final Object myQueueNotifier = new Object();
  private final Pinger myPinger;
  /**
   * The pinger calls this to restart a dead queue thread; returning false once stopping ends the
   * pinging.
   */
  private final Pinger.Pingable myPingSubject = now -> {
    startProcessingEvents();
    return !myStopping;
  };
  private final int myQueueSize = DarkFeatures.getInteger("structure.aobit.queueDepth", 5000);
  /**
   * Local changes wait here until the queue thread writes them; its depth comes from a dark
   * feature, 5000 by default.
   */
  private final MemoryBasedItemTracker myIncomingEventsQueue = new MemoryBasedItemTracker(myQueueSize, myQueueSize);
  /**
   * Version of the incoming queue up to which the thread has written events.
   */
  private volatile DataVersion myLastProcessed = myIncomingEventsQueue.getCurrentVersion();
  private final AtomicBoolean myLoadRemoteFlag = new AtomicBoolean(false);

  /**
   * Largest batch seen by the queue thread, reported as a statistic.
   */
  private volatile int myMaxQueueSize = 0;
  private final StructureStatisticsManager myStatisticManager;

  private final La<ItemEvent, ItemIdentity> myItemEventToIdentityLa = new La<ItemEvent, ItemIdentity>() {
    public ItemIdentity la(ItemEvent event) {
      return createIdentity(event.typeId, event.itemId, event.itemSid);
    }
  };

  public AOBasedThreadedItemTracker(AOHelper activeObjects, ItemTypeRegistry typeRegistry,
    SyncToolsFactory syncToolsFactory, StructureDatabaseProvider databaseProvider,
    RemoteChangesAwareItemTracker delegate, StructureStatisticsManager statisticManager, Pinger pinger,
    AOBasedItemTracker.Env env)
  {
    myActiveObjects = activeObjects;
    myTypeRegistry = typeRegistry;
    mySyncToolsFactory = syncToolsFactory;
    myDatabaseProvider = databaseProvider;
    myEnv = env;
    myDelegate = delegate;
    myEventRangeCondition = myActiveObjects.sql("%1$s >= ? AND %1$s < ?", new Object[] {"C_ID"});
    myMaxEidSql = myActiveObjects.sql("SELECT MAX(%1$s) FROM %2$s WHERE %1$s >= ? AND %1$s < ?", new Object[] {
      "C_ID", EventAO.class});
    myStatisticManager = statisticManager;
    myPinger = pinger;

    myLastEventCache = myEnv.getCache(CACHEID_EVENTS, new EventsLoader(), TimeUnit.MINUTES.toSeconds(5));
    mySignatureCache = myEnv.getCache(CACHEID_SIGNATURES, new SignatureLoader(), TimeUnit.MINUTES.toSeconds(30));
  }

  public void start() throws Exception {
    // Reports the largest batch both under a plain key and under a key suffixed with its bin from
    // QUEUE_SIZE_DISTR.
    myStatisticManager.addStatisticSource(() -> {
      int maxQueueSize = myMaxQueueSize;
      String distr = StructureStatisticsManager.findBin(maxQueueSize, QUEUE_SIZE_DISTR);
      return ImmutableMap.of(
        "aobitMaxQueueSize", (double) maxQueueSize,
        "aobitMaxQueueSize." + distr, (double) maxQueueSize);
    });
    startProcessingEvents();
    // Pings every second so a queue thread that died is started again.
    myPinger.ping(myPingSubject, TimeUnit.SECONDS.toMillis(1));
  }

  private void startProcessingEvents() {
    try {
      // The flag keeps two callers from starting threads at once; an alive thread or a stop in
      // progress makes this a no-op.
      Util.withFlag(myThreadProtectionFlag, () -> {
        if (myQueueThread != null && myQueueThread.isAlive() || myStopping)
          return;
        myQueueThread = new Thread(this::doJob);
        myQueueThread.setName("Structure-ItemTracker#" + myThreadSequence.getAndIncrement());
        myQueueThread.setDaemon(true);
        myQueueThread.setContextClassLoader(getClass().getClassLoader());
        myQueueThread.start();
      });
    } catch (Exception e) {
      considerateLogger.warn("AOBasedThreadedItemTracker:", "unable to start queue thread.", e);
    }
  }

  /**
   * Runs on the queue thread. It loops over batches until stopping, an interrupt or any error ends
   * it, and the finally block then empties the queue and zeroes the signature so the next thread
   * claims a partition again.
   */
  private void doJob() {
    logger.info("{}: event processing thread started.", this);
    JiraThreadEnv env = new JiraThreadEnv();
    long nanoLast = System.nanoTime();
    long clearInterval = TimeUnit.SECONDS.toNanos(60);
    Throwable ex = null;
    try {
      if (myNodeSignature == 0) {
        updateNodeSignature();
      }
      while (true) {
        ItemVersionUpdate queueUpdate = getQueueUpdate();
        if (queueUpdate == null)
          break;
        processEvents(queueUpdate);
        myLastProcessed = queueUpdate.getVersion();
        myMaxQueueSize = Math.max(myMaxQueueSize, queueUpdate.getAffectedItems().size());
        long nanoNow = System.nanoTime();
        // Replaces the thread environment every 60 seconds so that it is cleared regularly on this
        // long-lived thread.
        if (nanoNow - nanoLast > clearInterval) {
          env.clear();
          env = new JiraThreadEnv();
          nanoLast = nanoNow;
        }
      }
    } catch (Throwable e) {
      ex = e;
    } finally {
      myIncomingEventsQueue.reset();
      myNodeSignature = 0;
      if (myStopping) {
        logger.info("{}: event processing thread stopped.", this);
      } else {
        considerateLogger.warn("AOBasedThreadedItemTracker:", "event processing thread stopped abnormally.", ex);
      }
      env.clear();
    }
  }

  @Nullable
  private ItemVersionUpdate getQueueUpdate() throws InterruptedException {
    // Polls in steps of 500 ms: notify in recordChanges is sent without a condition under the
    // lock, so a wakeup can be missed, and the timeout bounds the delay it causes.
    ItemVersionUpdate update = myIncomingEventsQueue.getUpdate(myLastProcessed);
    while (update.isEmpty() && !myStopping) {
      synchronized (myQueueNotifier) {
        myQueueNotifier.wait(500);
      }
      update = myIncomingEventsQueue.getUpdate(myLastProcessed);
    }
    // Null tells doJob to leave its loop.
    return myStopping ? null : update;
  }

  public void stop() throws Exception {
    myPinger.stopPinging(myPingSubject);
    // withFlag returns false while another caller holds the flag, so stop yields and retries until
    // it gets the flag; the interrupt wakes the thread from wait, and join waits at most 500 ms.
    while (!Util.withFlag(myThreadProtectionFlag, () -> {
      if (myQueueThread != null) {
        myStopping = true;
        myQueueThread.interrupt();
        try {
          myQueueThread.join(500);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        myQueueThread = null;
      }
    })) Thread.yield();
  }

  @NotNull
  public DataVersion getCurrentVersion() {
    // Remote events are pulled into the delegate before its version is read; the supplier is only
    // used to log a skipped check.
    validateBeforeReadingSafe(myDelegate::getCurrentVersion);
    return myDelegate.getCurrentVersion();
  }

  @NotNull
  public ItemVersionUpdate getUpdate(@NotNull final DataVersion fromVersion) {
    validateBeforeReadingSafe(() -> fromVersion);
    return myDelegate.getUpdate(fromVersion);
  }

  @Override
  public void recordChange(ItemIdentity id) {
    recordChanges(Collections.singletonList(id));
  }

  /**
   * Writes one batch, or claims a partition anew when the batch can't be written inside the
   * current one.
   */
  private void processEvents(ItemVersionUpdate update) {
    Set<ItemIdentity> updatedItems = update.getAffectedItems();
    // Small, non-full batches that fit in the partition are written as rows; for example with next
    // id 1990, end 2000 and 20 items, 2010 > 2000, so the partition is claimed again.
    final boolean readSingleNodeSignature = !update.isFull() && updatedItems.size() <= 500 && !isOutOfRange(updatedItems.size());
    if (readSingleNodeSignature) {
      // Reloading signatures may find this node's row gone and zero the signature.
      validate(mySignatureCache, SIGNATURE_CACHE_SINGLETON_KEY);
      if (myNodeSignature == 0) {
        // With no signature the batch is not written; a fresh signature is claimed instead, and a
        // node whose SignatureLoader sees the changed signature resets its delegate.
        updateNodeSignature();
      } else {
        writeDatabase(updatedItems);
        myLastEventCache.invalidate(myNodeId.get());
      }
    } else {
      logger.info("{}: update size {}, partition state [{}, {}], reinitializing signature", this, updatedItems.size(), myNextEventId, myMaxEventId);
      // A full update, a batch over 500 items or a partition overflow all drop the current
      // signature; assignSignature then clears the partition's rows and restarts ids at its start.
      myNodeSignature = 0;
      updateNodeSignature();
    }
  }

  /**
   * True when the batch would pass the exclusive end: next 1990 with 10 events uses ids 1990..1999
   * and fits, while 11 events do not.
   */
  private boolean isOutOfRange(int eventsCount) {
    return myNextEventId + eventsCount > myMaxEventId;
  }

  public void recordChanges(Iterable<ItemIdentity> ids) {
    // Queued for the writer thread first, then recorded locally in the delegate.
    myIncomingEventsQueue.recordChanges(ids);
    synchronized (myQueueNotifier) {
      myQueueNotifier.notify();
    }
    myDelegate.recordChanges(ids);
  }

  public void reset() {
    myIncomingEventsQueue.reset();
    myDelegate.reset();
  }

  @Override
  public void cleanup() {
    try {
      logger.info("Clearing item tracker events");
      int count = myActiveObjects.delete(EventAO.class);
      logger.info("Item tracker events cleared: {}", count);
      mySignatureLocker.get().withLock(SIGNATURE_CACHE_SINGLETON_KEY, new StructureCallable<Object>() {
        @Override
        public Object call() {
          logger.info("Clearing event partitions");
          int deleted = myActiveObjects.delete(EventNodeSignatureAO.class);
          logger.info("Event partitions deleted: {}", deleted);
          return null;
        }
      });
      myNodeEventStates = Collections.emptyMap();
      myLastEventCache.invalidateAll();
      mySignatureCache.invalidateAll();
    } catch (StructureException e) {
      throw new AssertionError(e);
    } finally {
      reset();
    }
  }

  /**
   * If another thread is already pulling remote events, this caller skips the check and reads the
   * delegate as it is.
   */
  private void validateBeforeReadingSafe(Supplier<DataVersion> version) {
    if (!Util.withFlag(myLoadRemoteFlag, this::validateBeforeReading))
      logger.debug("Check DB for new events was skipped for version {}", version.get());
  }

  /**
   * Reloads partitions if the signature cache asks for it, then loads new events of each tracked
   * remote node; events found are sorted and passed to the delegate as remote changes.
   */
  private void validateBeforeReading() {
    validate(mySignatureCache, SIGNATURE_CACHE_SINGLETON_KEY);
    for (String nodeId : myNodeEventStates.keySet()) {
      assert nodeId != null : myNodeEventStates;
      validate(myLastEventCache, nodeId);
    }
    if (!myPendingEvents.isEmpty()) {
      Collections.sort(myPendingEvents);
      logger.debug("{}: recording incoming {} changes: {}", this, myPendingEvents.size(), myPendingEvents);
      Iterable<ItemIdentity> ids = myItemEventToIdentityLa.iterable(myPendingEvents);
      myDelegate.recordRemoteChanges(ids);
      myPendingEvents.clear();
    }
  }

  /**
   * A get makes the cache run its loader when it loads the key; load errors are logged, not
   * thrown.
   */
  private static <K> void validate(Cache<K,?> cache, @NotNull K key) {
    try {
      cache.get(key);
    } catch (Cache.LoadException e) {
      logger.error("error validating cache", e.getCause());
    }
  }

  /**
   * Returns null when the type id is unknown to the registry or the identity can't be built.
   */
  @Nullable
  private ItemIdentity createIdentity(int typeId, long itemId, String itemSid) {
    try {
      String typeKey = myTypeRegistry.getTypeKey(typeId);
      return Util.itemId(typeKey, itemId, itemSid);
    } catch (ItemTypeNotFoundException | IllegalArgumentException e) {
      logger.warn("cannot resolve item type {}", typeId, e);
      return null;
    }
  }

  /**
   * Claims a partition under a new random signature while holding the signature lock, then
   * invalidates the signature cache so the next validation reloads partitions.
   */
  private void updateNodeSignature() {
    final int signature = StructureUtil.createRuntimeSignature();
    if (logger.isDebugEnabled()) logger.debug(String.format("%s is changing signature to %08x", this, signature));
    try {
      mySignatureLocker.get().withLock(SIGNATURE_CACHE_SINGLETON_KEY, new StructureCallable<Object>() {
        @Override
        public Object call() {
          if (logger.isDebugEnabled()) logger.debug(String.format("%s is changing signature to %08x (lock obtained)", AOBasedThreadedItemTracker.this, signature));
          assignSignature(signature);
          return null;
        }
      });
    } catch (StructureException e) {
      throw new AssertionError(e);
    }
    myNodeSignature = signature;
    logger.debug("{} sends notification about signature change", this);
    mySignatureCache.invalidate(SIGNATURE_CACHE_SINGLETON_KEY);
    logger.info("{} initialized with partition {}..{}", this, myNextEventId, myMaxEventId);
  }

  /**
   * Reuses this node's partition if a row exists, else appends a new one after the highest max id
   * over all rows, starting no lower than the environment's starting event id. For example rows
   * ending at 5000 and 7000 with partition size 1000 give [7000, 8000). Old events in the range
   * are deleted and writing restarts at its start.
   */
  private void assignSignature(final int signature) {
    final String nodeId = myNodeId.get();
    long from = 0;
    long to = 0;
    final List<EventNodeSignatureAO> aos = myActiveObjects.find(EventNodeSignatureAO.class);
    boolean found = false;
    long max = myEnv.getStartingEventId();
    for (EventNodeSignatureAO ao : aos) {
      if (nodeId.equals(ao.getNodeId())) {
        // With duplicate rows every one is re-signed, and the range of the last one is used.
        if (found) logger.error("duplicate rows for node {}", nodeId);
        ao.setSignature(signature);
        ao.setUpdated(System.currentTimeMillis());
        AOHelper.save(ao);
        from = ao.getMinEid();
        to = ao.getMaxEid();
        found = true;
      }
      max = Math.max(max, ao.getMaxEid());
    }

    if (!found) {
      from = max;
      to = max + myEnv.getSingleNodePartitionSize();
      myActiveObjects.create(EventNodeSignatureAO.class,
        new DBParam("C_NODE", nodeId),
        new DBParam("C_SIGN", signature),
        new DBParam("C_MINEID", from),
        new DBParam("C_MAXEID", to),
        new DBParam("C_UPDATED", System.currentTimeMillis()));
    }

    logger.debug("{} is clearing partition {}..{}", this, from, to);
    int deleted = myActiveObjects.deleteWithSQL(EventAO.class, myEventRangeCondition.get(), from, to);
    if (deleted > 0)
      logger.debug("{} has removed {} old events", this, deleted);

    myNextEventId = from;
    myMaxEventId = to;
  }

  /**
   * Takes ids from..from+n-1 and advances the next id before writing; for example next 1200 and 3
   * items give rows 1200, 1201, 1202 and next 1203. An exception here ends doJob, which zeroes the
   * signature.
   */
  private void writeDatabase(Collection<ItemIdentity> ids) {
    long from = myNextEventId;
    myNextEventId += ids.size();

    final long now = System.currentTimeMillis();
    List<ItemEvent> events = new La<ItemIdentity, ItemEvent>() {
      public ItemEvent la(ItemIdentity id) {
        // Each event keeps the long id or 0 and the string id or null, depending on which form the
        // identity has.
        return new ItemEvent(now, myTypeRegistry.getOrCreateTypeId(id.getItemType()), id.isLongId() ? id.getLongId() : 0, id.isStringId() ? id.getStringId() : null);
      }
    }.arrayList(ids);

    long nextId = from;
    for (ItemEvent event : events) {
      myActiveObjects.create(EventAO.class, new DBParam("C_ID", nextId++),
        new DBParam("C_TIMESTAMP", event.timestamp),
        new DBParam("C_TYPEID", event.typeId),
        new DBParam("C_ITEMID", event.itemId),
        new DBParam("C_ITEMSID", event.itemSid));
    }

    logger.debug("{} wrote {} ids: {}", this, ids.size(), ids);
  }

  public String toString() {
    // Shows "?" until the node id has been loaded, so toString itself never loads it.
    String nodeId = myNodeId.getIfPresent();
    return String.format("AOBasedThreadedItemTracker[n:%s, s:%08x, t:%s, q:%s]",
      nodeId == null ? "?" : nodeId,
      myNodeSignature,
      myThreadSequence.get(),
      getQueueSize()
    );
  }

  /**
   * True once the queue thread has written every queued change and holds a signature.
   */
  boolean isAllProcessed() {
    return myIncomingEventsQueue.getCurrentVersion().equals(myLastProcessed) && myNodeSignature != 0;
  }

  private int getQueueSize() {
    DataVersion current = myLastProcessed;
    DataVersion last = myIncomingEventsQueue.getCurrentVersion();
    // Number of queued versions not yet written, or -1 when the two versions can't be compared.
    return !current.isComparable(last) ? -1 : last.getVersion() - current.getVersion();
  }

  public NodeInfo getLogs() {
    String nodeId = myNodeId.getIfPresent();
    return NodeInfo.branch("AOBasedThreadedItemTracker", PerformanceLogProvider.objectsToLeaves(Arrays.asList(
      "node: " + (nodeId == null ? "?" : nodeId),
      "signature: " + Integer.toOctalString(myNodeSignature),
      "threadCount: " + myThreadSequence.get(),
      "queueSize: " + getQueueSize()
    )));
  }

  /**
   * Loads new event rows of one remote node: rows in [next id, max id) are added to
   * myPendingEvents and the node's next id moves past the highest id seen. For example next 3000
   * with rows 3000, 3001 and 3004 gives 3005, which is also the cached value.
   */
  private class EventsLoader implements Cache.Loader<String,Long> {
    @NotNull
    @Override
    public Long load(@NotNull String key) {
      NodeEventState state = myNodeEventStates.get(key);
      if (state == null) {
        logger.warn("{}: events loader called for node {}, NodeEventState is missing", AOBasedThreadedItemTracker.this, key);
        // A node without tracked state yields 0 and adds no events.
        return 0L;
      }
      logger.debug("{}: checking for new events from {}", AOBasedThreadedItemTracker.this, state);
      long nextEventId = state.getNextEventId();
      EventAO[] events = myActiveObjects.find(EventAO.class, myEventRangeCondition.get(), nextEventId, state.getMaxEventId());

      if (events != null && events.length > 0) {
        for (EventAO event : events) {
          myPendingEvents.add(new ItemEvent(event.getTimestamp(), event.getTypeId(), event.getItemId(), event.getItemSid()));
          nextEventId = Math.max(nextEventId, event.getId() + 1);
        }
        state.setNextEventId(nextEventId);
        logger.debug("{}: {} incoming events, {}", AOBasedThreadedItemTracker.this, events.length, state);
      }
      return nextEventId;
    }
  }

  /**
   * Rebuilds the remote node states from all partition rows, skipping this node and nodes that
   * aren't alive. A new node or a changed signature gets its next id from the database and resets
   * the delegate's events; if this node's row is missing its signature is zeroed so a partition is
   * claimed again. Each load returns a new counter value.
   */
  private class SignatureLoader implements Cache.Loader<Integer,Integer> {
    @Override
    @NotNull
    public Integer load(@NotNull Integer key) {
      assert key == SIGNATURE_CACHE_SINGLETON_KEY : key;
      boolean resetEvents = false;
      logger.debug("{} is reloading signatures", AOBasedThreadedItemTracker.this);
      final Map<String,NodeEventState> currentMap = myNodeEventStates;
      final String thisNode = myNodeId.get();
      final HashMap<String,NodeEventState> newMap = new HashMap<String, NodeEventState>();
      // track live remote partitions; a new or re-signed partition resets the delegate's events
      final List<EventNodeSignatureAO> aos = myActiveObjects.find(EventNodeSignatureAO.class);
      boolean localNodeFound = false;
      for (EventNodeSignatureAO ao : aos) {
        String nodeId = ao.getNodeId();
        if (thisNode.equals(nodeId)) {
          localNodeFound = true;
          continue;
        }
        if (!myEnv.isNodeAlive(nodeId)) {
          continue;
        }
        // now this node is remote, start tracking
        NodeEventState currentState = currentMap.get(nodeId);
        // A changed signature means that node cleared its partition, so its position is read again
        // rather than kept.
        if (currentState == null || currentState.getSignature() != ao.getSignature()) {
          long nextEventId = getNextEventId(ao.getMinEid(), ao.getMaxEid());
          NodeEventState state = new NodeEventState(nodeId, ao.getSignature(), nextEventId, ao.getMaxEid());
          newMap.put(nodeId, state);
          resetEvents = true;
          logger.info("{} has discovered {}", AOBasedThreadedItemTracker.this, state);
        } else {
          newMap.put(nodeId, currentState);
        }
        myNodeEventStates = Collections.unmodifiableMap(newMap);
        logger.debug("{} is tracking {} nodes", AOBasedThreadedItemTracker.this, newMap.size());
      }

      if (resetEvents) {
        logger.info("{} is resetting events due to new node states", AOBasedThreadedItemTracker.this);
        myDelegate.reset();
      }

      if (!localNodeFound) {
        logger.warn("Local node NOT found: {} ", thisNode);
        myNodeSignature = 0;
      }

      return mySignatureLoadCount.incrementAndGet();
    }

    /**
     * Returns one past the highest event id in [min, max): 5123 in [5000, 6000) gives 5124, an
     * empty partition gives min, and a value outside the range is logged and treated as a full
     * partition.
     */
    private long getNextEventId(long minEid, long maxEid) {
      logger.debug("{}: finding last event in partition {}..{}", AOBasedThreadedItemTracker.this, minEid, maxEid);
      long nextId = minEid;
      try (Connection connection = myActiveObjects.getConnection();
           PreparedStatement st = myDatabaseProvider.preparedStatement(connection, myMaxEidSql.get());
           ResultSet rs = myDatabaseProvider.setParametersAndExecuteQuery(st, minEid, maxEid))
      {
        if (rs.next()) {
          Long value = myDatabaseProvider.getResult(rs, 1, Long.class);
          if (value == null || rs.wasNull())
            return nextId;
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
}
