/*
 * Keeps a two-way mapping between integer item type ids and string keys, backed by a database
 * table of registrations. Lookups read a volatile immutable BiMap without locking. On a miss, the
 * first caller loads every stored row once, and then one row is read or inserted under myLocalLock
 * and merged into a fresh immutable map. A key with no id is created optimistically: select by
 * key, otherwise insert, and if a concurrent insert wins, retry with a doubling wait on a latch
 * that stopComponent releases. Trace hooks let tests observe each step.
 */
package com.almworks.jira.structure.services2g.typereg;

import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services2g.entity.AOUtil;
import com.almworks.jira.structure.util.La;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedItemTypeRegistry extends StructureLifecycleAwareComponent implements ItemTypeRegistry {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedItemTypeRegistry.class);
  /**
   * Worst case for createTypeId is five select-or-insert attempts, each followed by a wait of 50,
   * 100, 200, 400 and then 800 ms, about 1.55 s in total, before it throws.
   */
  private static final int OPTIMISTIC_ATTEMPTS = 5;
  private static final int OPTIMISTIC_STARTING_DELAY = 50;

  private final AOHelper myAO;
  private final StructureDatabaseProvider myDatabaseProvider;
  private final Object myLocalLock = new Object();

  /**
   * The reference is replaced whole, never mutated, so lock-free readers always see a complete
   * snapshot; all replacements happen while holding myLocalLock.
   */
  private volatile BiMap<Integer, String> myTypeMapping = ImmutableBiMap.of();
  /**
   * This is set inside the lock before the query, so later misses skip the full table load even if
   * the query throws.
   */
  private volatile boolean myPreloaded = false;
  /**
   * Counted down once by stopComponent; createTypeId uses await on it as a sleep that ends
   * immediately after stop.
   */
  private final CountDownLatch myStopLatch = new CountDownLatch(1);

  private Trace myTrace = new Trace();

  public AOBasedItemTypeRegistry(AOHelper ao, StructureDatabaseProvider databaseProvider,
    PluginAccessor pluginAccessor, PluginEventManager pluginEventManager) {

    super(pluginAccessor, pluginEventManager, "item-type-registry", false);
    myAO = ao;
    myDatabaseProvider = databaseProvider;
  }

  /**
   * for tests
   */
  void setTrace(Trace trace) {
    myTrace = trace;
  }

  @Override
  public void stopComponent() {
    myStopLatch.countDown();
  }

  @Override
  @Nonnull
  public String getTypeKey(int id) throws ItemTypeNotFoundException, StorageSubsystemException {
    check();
    // This is the lock-free fast path; on a miss a full preload runs first, and the single-row
    // load throws ItemTypeNotFoundException when no row has this id.
    String key = myTypeMapping.get(id);
    if (key == null) {
      assert isKnownToBeNotInTransaction();
      maybePreload();
      key = loadTypeKeyCached(id);
    }
    return key;
  }

  @Override
  public int getOrCreateTypeId(@Nonnull String key) {
    check();
    if (key == null) {
      throw new NullPointerException();
    }

    // The inverse view answers key-to-id lookups from the same snapshot without building a second
    // map.
    Integer id = myTypeMapping.inverse().get(key);
    if (id == null) {
      assert isKnownToBeNotInTransaction();
      maybePreload();
      id = createTypeId(key);
    }
    return id;
  }

  /**
   * Used only inside assertions: cache misses may hit the database, so callers assert they are
   * outside a transaction, which is knowable only with thread-local connections.
   */
  private boolean isKnownToBeNotInTransaction() {
    // transaction state can only be known with thread-local connections
    assert myDatabaseProvider.isUsingThreadLocalConnections();
    return !myDatabaseProvider.inTransaction();
  }

  private void maybePreload() {
    if (myPreloaded) {
      return;
    }
    List<ItemTypeRegistrationAO> regs;
    // Double-checked: a second thread that waited here sees myPreloaded already true and returns
    // without querying again.
    synchronized (myLocalLock) {
      if (myPreloaded) {
        return;
      }
      myPreloaded = true;
      regs = myAO.find(ItemTypeRegistrationAO.class);
      if (regs.isEmpty()) {
        return;
      }
      BiMap<Integer, String> merged = HashBiMap.create(myTypeMapping);
      for (ItemTypeRegistrationAO reg : regs) {
        // Rows whose id or key is already cached are skipped, so existing entries win and
        // HashBiMap.put never meets a value already bound to another id.
        if (!merged.containsKey(reg.getID()) && !merged.containsValue(reg.getKey())) {
          merged.put(reg.getID(), reg.getKey());
        }
      }
      myTypeMapping = ImmutableBiMap.copyOf(merged);
    }
    if (logger.isDebugEnabled()) {
      logger.debug("preloaded " + regs.size() + " item type registrations");
    }
  }

  private String loadTypeKeyCached(int id) {
    myTrace.beforeLoadKeyCached(id);
    synchronized (myLocalLock) {
      // This re-check under the lock covers another thread loading the same id between the
      // unlocked read in getTypeKey and this point.
      String key = myTypeMapping.get(id);
      if (key != null) {
        return key;
      }
      key = loadTypeKeyUncached(id);
      populateTypeMap(id, key);
      if (logger.isDebugEnabled()) {
        logger.debug("loaded into cache item type registration " + id + " => " + key);
      }
      return key;
    }
  }

  private String loadTypeKeyUncached(int id) {
    myTrace.beforeLoadKeyUncached(id);
    ItemTypeRegistrationAO type = myAO.get(ItemTypeRegistrationAO.class, id);
    if (type == null) {
      throw new ItemTypeNotFoundException(id);
    }
    String key = type.getKey();
    if (key == null) {
      throw new StorageSubsystemException("bad record, item type " + id + " has null key");
    }
    return key;
  }

  private void populateTypeMap(int id, String key) {
    assert Thread.holdsLock(myLocalLock);
    // Rebuilds a new immutable map with one extra entry; callers first confirm under the lock that
    // the id or key is absent, since the builder rejects duplicates.
    myTypeMapping = ImmutableBiMap.<Integer, String>builder().putAll(myTypeMapping).put(id, key).build();
  }

  public int createTypeId(String key) {
    check();
    try {
      int attempts = OPTIMISTIC_ATTEMPTS;
      long delay = OPTIMISTIC_STARTING_DELAY;
      // Each failed attempt waits delay ms, then doubles delay; the first wait is 50 ms.
      while (attempts-- > 0) {
        myTrace.beforeCreateAttempt(attempts, key);
        Integer id = selectOrInsertTypeRegistrationCached(key);
        if (id != null) {
          return id;
        }
        if (isStopped()) {
          logger.warn("not retrying optimistic row creation after application shutdown");
          break;
        } else {
          logger.info("waiting to load item type registration for key " + key);
          // Returns early once stopComponent counts the latch down; otherwise the full delay
          // elapses.
          myStopLatch.await(delay, TimeUnit.MILLISECONDS);
          delay <<= 1;
        }
      }
      throw new StorageSubsystemException("cannot record a new item type " + key + " in " + OPTIMISTIC_ATTEMPTS + " attempts");
    } catch (InterruptedException e) {
      // This restores the interrupt flag that await cleared before reporting the failure.
      Thread.currentThread().interrupt();
      throw new StorageSubsystemException("interrupted during recording item type " + key, e);
    }
  }

  /**
   * Returns null only when the insert did not produce a row, which tells createTypeId to wait and
   * retry.
   */
  private Integer selectOrInsertTypeRegistrationCached(String key) {
    synchronized (myLocalLock) {
      Integer id = myTypeMapping.inverse().get(key);
      if (id != null) {
        return id;
      }
      id = selectOrInsertTypeRegistrationUncached(key);
      if (id != null) {
        populateTypeMap(id, key);
        if (logger.isDebugEnabled()) {
          logger.debug("created/loaded into cache item type registration " + id + " => " + key);
        }
        return id;
      }
      return null;
    }
  }

  private Integer selectOrInsertTypeRegistrationUncached(String key) {
    // Exact-key select; if several rows match, the duplicates are logged and the first row's id is
    // used.
    List<ItemTypeRegistrationAO> r = myAO.find(ItemTypeRegistrationAO.class, AOHelper.whereEq(ItemTypeRegistrationAO.KEY, key));
    if (!r.isEmpty()) {
      if (r.size() > 1) {
        List<Integer> ids = new La<ItemTypeRegistrationAO, Integer>() {
          @Override
          public Integer la(ItemTypeRegistrationAO argument) {
            return argument == null ? null : argument.getID();
          }
        }.arrayList(r);
        logger.warn(r.size() + " entries with registration of item type " + key + ": " + ids);
      }
      if (r.get(0) == null) {
        throw new StorageSubsystemException("null record returned by ActiveObjects.find()");
      }
      return r.get(0).getID();
    }

    myTrace.beforeInsert(key);

    try {
      // A unique-constraint violation here means another thread or node inserted the same key
      // first; the next attempt's select then finds that row.
      ItemTypeRegistrationAO ao = myAO.create(ItemTypeRegistrationAO.class, new DBParam(ItemTypeRegistrationAO.KEY, key));
      if (ao != null) {
        return ao.getID();
      }
    } catch (StorageSubsystemException e) {
      if (!AOUtil.isConstraintViolationException(e)) {
        logger.warn("non-integrity related database exception when creating item type registration optimistically", e);
      }
    }
    myTrace.afterUnsuccessfulInsert(key);
    return null;
  }

  /**
   * No-op hooks called at fixed points of the load and create paths; tests install a subclass
   * through setTrace.
   */
  static class Trace {
    public void beforeLoadKeyCached(int id) {
    }

    public void beforeLoadKeyUncached(int id) {
    }

    public void beforeCreateAttempt(int attempts, String key) {
    }

    public void afterUnsuccessfulInsert(String key) {
    }

    public void beforeInsert(String key) {
    }
  }
}
