package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.db.ItemTypeRegistrationAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOUtil;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AOBasedItemTypeRegistry extends LifecycleAwareComponent implements ItemTypeRegistry, CachingComponent {
  private static final Logger logger = LoggerFactory.getLogger(AOBasedItemTypeRegistry.class);

  // retry delays double after each unsuccessful attempt
  private static final int OPTIMISTIC_ATTEMPTS = 5;
  private static final int OPTIMISTIC_STARTING_DELAY = 50;

  private final AOHelper myAO;
  private final StructureDatabaseProvider myDatabaseProvider;

  private final Object myLocalLock = new Object();
  /**
   * Always replaced by a new immutable map under myLocalLock and never changed in place, so
   * readers can use it without the lock.
   */
  private volatile BiMap<Integer, String> myTypeMapping = ImmutableBiMap.of();
  private volatile boolean myPreloaded = false;

  /**
   * Released on stop, so a retry wait in createTypeId ends early instead of running its full
   * delay.
   */
  private final CountDownLatch myStopLatch = new CountDownLatch(1);

  /**
   * Hooks that do nothing by default; setTrace swaps them so tests can act between steps.
   */
  private Trace myTrace = new Trace();

  public AOBasedItemTypeRegistry(AOHelper ao, StructureDatabaseProvider databaseProvider) {
    myAO = ao;
    myDatabaseProvider = databaseProvider;
  }

  void setTrace(Trace trace) {
    myTrace = trace;
  }

  @Override
  public void stopComponent() {
    myStopLatch.countDown();
  }

  @Nonnull
  @Override
  public String getTypeKey(int id) throws ItemTypeNotFoundException, StructureRuntimeException
  {
    check();

    // Fast path without the lock; a miss falls through to a locked load that checks the map again.
    String key = myTypeMapping.get(id);
    if (key == null) {
      assert isKnownToBeNotInTransaction(); // otherwise, we could populate some key->ItemTypeRegistrationAO
                                            // into a global cache from a transaction, and then see it rolled back
      maybePreload();
      key = loadTypeKeyCached(id);
    }
    return key;
  }

  @Override
  public int getOrCreateTypeId(@Nonnull String key) {
    check();

    key = StructureUtil.nonBlank(key);
    Integer id = myTypeMapping.inverse().get(key);
    if (id == null) {
      assert isKnownToBeNotInTransaction(); // otherwise, we could populate a record with some random ID
                                            // into a global cache from a transaction, and then see it rolled back
      maybePreload();
      id = createTypeId(key);
    }
    return id;
  }

  @Override
  public void clearCaches() {
    synchronized (myLocalLock) {
      // The preload flag is reset along with the map so the next miss reloads every registration.
      myTypeMapping = ImmutableBiMap.of();
      myPreloaded = false;
    }
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {

  }

  // check that transaction state is thread-local and there is
  // no transaction on the current thread. Returns true if we are certain that no value from within current txn will
  // ever make it into a database
  private boolean isKnownToBeNotInTransaction() {
    // this assert makes sure that we know exactly whether we are in a transaction.
    // this is only true if the database provider is thread local
    assert myDatabaseProvider.isUsingThreadLocalConnections();

    return !myDatabaseProvider.inTransaction();
  }

  // preload all registrations into memory for quicker future access
  private void maybePreload() {
    // Checked again under the lock below, so only one thread runs the full query.
    if (myPreloaded) {
      return;
    }

    List<ItemTypeRegistrationAO> regs;
    synchronized (myLocalLock) {
      if (myPreloaded) {
        return;
      }
      // Set before the query, so if find throws, the preload is not tried again until the caches
      // are cleared.
      myPreloaded = true;
      regs = myAO.find(ItemTypeRegistrationAO.class);

      if (regs.isEmpty()) {
        return;
      }

      // Keeps entries that other threads added before the preload; a preloaded registration with
      // an id or key already present is skipped.
      BiMap<Integer, String> merged = HashBiMap.create(myTypeMapping);

      for (ItemTypeRegistrationAO reg : regs) {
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

  // loads and populates under the lock to prevent inconsistent population where different threads see
  // different key for the same ID
  private String loadTypeKeyCached(int id) {
    myTrace.beforeLoadKeyCached(id);

    synchronized (myLocalLock) {
      // Checked again under the lock because another thread may have loaded the id after the
      // lock-free miss.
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

    String key;
    key = type.getKey();
    if (key == null) {
      throw new StorageSubsystemException("bad record, item type " + id + " has null key");
    }
    return key;
  }

  private void populateTypeMap(int id, String key) {
    assert Thread.holdsLock(myLocalLock);
    // Copies the whole map for each new entry, which is cheap only while registrations stay few.
    myTypeMapping = ImmutableBiMap.<Integer, String>builder().putAll(myTypeMapping).put(id, key).build();
  }

  public int createTypeId(final String key) {
    check();

    int attempts = OPTIMISTIC_ATTEMPTS;
    long delay = OPTIMISTIC_STARTING_DELAY;

    try {
      // attempts is decremented before the body, so it is 0 on the last pass.
      while (attempts-- > 0) {
        myTrace.beforeCreateAttempt(attempts, key);

        // a constraint violation is logged as a warning only on the last attempt
        Integer id = selectOrInsertTypeRegistrationCached(key, attempts == 0);

        // id found or registration was inserted
        if (id != null) {
          return id;
        }

        // no point in retrying once the component is being stopped
        if (isStopped()) {
          logger.warn("not retrying optimistic row creation after application shutdown");
          break;
        }

        // There is no wait after the last attempt; the loop ends and the failure is thrown.
        if (attempts > 0) {
          logger.info("waiting to load item type registration for key " + key);
          // The wait returns early when the component stops; the isStopped check on the next pass
          // then ends the loop.
          myStopLatch.await(delay, TimeUnit.MILLISECONDS);
          delay <<= 1;
        }
      }
      throw new StorageSubsystemException("cannot record a new item type " + key + " in " + OPTIMISTIC_ATTEMPTS +
          " attempts");
    } catch (InterruptedException e) {
      // Restores the interrupt flag before the exception is turned into a storage error.
      Thread.currentThread().interrupt();
      throw new StorageSubsystemException("interrupted during recording item type " + key, e);
    }
  }

  // this is a small optimization: first attempt to look up an existing value in-memory cache before returning null
  // and eventually leading the caller to completely unnecessary retry loop.
  // the method semantic is identical to selectOrInsertTypeRegistrationUncached
  private Integer selectOrInsertTypeRegistrationCached(String key, boolean warnOnConstraintViolation) {
    synchronized (myLocalLock) {
      Integer id = myTypeMapping.inverse().get(key);
      if (id != null) {
        return id;
      }

      id = selectOrInsertTypeRegistrationUncached(key, warnOnConstraintViolation);
      if (id != null) {
        populateTypeMap(id, key);

        if (logger.isDebugEnabled()) {
          logger.debug("created/loaded into cache item type registration " + id + " => " + key);
        }

        return id;
      } else {
        return null;
      }
    }
  }

  // this method
  // 1. either finds an item type registration with the given key and returns its ID
  // 2. or creates a new item type registration with the given key and returns its ID
  // 3. or returns null if the registration could not be created (for example, because of a DB constraint
  //    violation caused by a concurrent insert), leaving the retry to the caller.
  private Integer selectOrInsertTypeRegistrationUncached(String key, boolean warnOnConstraintViolation) {
    List<ItemTypeRegistrationAO> r = myAO.find(ItemTypeRegistrationAO.class, AOHelper.whereEq("C_KEY", key));
    if (!r.isEmpty()) {
      // More than one row for a key is only logged, and the first row returned is used.
      if (r.size() > 1) {
        List<Integer> ids = new La<ItemTypeRegistrationAO, Integer>() {
          @Override
          public Integer la(ItemTypeRegistrationAO argument) {
            return argument == null ? null : argument.getID();
          }
        }.arrayList(r);
        logger.warn(r.size() + " entries with registration of item type " + key + ": " + ids);
      }
      if (r.get(0) == null)
        throw new StorageSubsystemException("null record returned by ActiveObjects.find()");
      return r.get(0).getID();
    }

    myTrace.beforeInsert(key);
    try {
      ItemTypeRegistrationAO ao = myAO.create(ItemTypeRegistrationAO.class, new DBParam("C_KEY", key));
      if (ao != null) {
        return ao.getID();
      }
    } catch (StorageSubsystemException e) {
      // Any storage failure, constraint violation or not, ends in null, so the caller retries.
      if (!AOUtil.isConstraintViolationException(e)) {
        logger.warn("non-integrity related database exception when creating item type registration optimistically", e);
      } else {
        String message = "constraint violation when creating item type registration optimistically";
        if (warnOnConstraintViolation) {
          logger.warn(message, e);
        } else {
          logger.debug(message, e);
        }
      }
    }

    myTrace.afterUnsuccessfulInsert(key);
    return null;
  }

  /**
   * Does nothing by default; subclasses override these hooks to watch or delay each step in tests.
   */
  static class Trace {
    public void beforeLoadKeyCached(int id) {}
    public void beforeLoadKeyUncached(int id) {}
    public void beforeCreateAttempt(int attempts, String key) {}
    public void afterUnsuccessfulInsert(String key) {}
    public void beforeInsert(String key) {}
  }
}
