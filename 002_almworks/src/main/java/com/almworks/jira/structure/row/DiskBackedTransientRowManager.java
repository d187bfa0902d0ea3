/*
 * Stores transient row specs in a MapDB database that is opened lazily on first write or read
 * under the JIRA local home and closed when the component stops. initialize tries up to three
 * fresh cache directories, deleting any that already exists, and falls back to an in-memory
 * database if none of them opens. Specs live in a tree map with a custom serializer and creator
 * ids in a second tree map. Item identities are indexed by two ItemTypeIndex instances, one for
 * long ids and one for string ids, which keep per-type MapDB tree sets of (id, pk) tuples. MapDB
 * failures surfacing as IOError are logged and treated as absent data instead of being thrown.
 */
package com.almworks.jira.structure.row;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.util.JiraHome;
import com.google.common.collect.Iterables;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;

import org.apache.commons.io.FileUtils;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Fun;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskBackedTransientRowManager extends AbstractTransientRowManager {
  private static final Logger logger = LoggerFactory.getLogger(DiskBackedTransientRowManager.class);
  /**
   * Size of the MapDB LRU cache used by file databases unless setEnv supplies another value.
   */
  private static final int DEFAULT_CACHE_SIZE = 300000;
  private static final int DB_INITIALIZATION_ATTEMPTS = 3;
  private static final String CACHE_NAME = "rows";

  private final File myHomeDir;

  /**
   * Guards opening and closing of myDB and the reassignment of the two map fields.
   */
  private final Object myDBSync = new Object();
  private final ItemTypeRegistry myItemTypeRegistry;
  private final ItemTypeIndex<String> myStringIndex = new ItemTypeIndex<>("string:");
  private final ItemTypeIndex<Long> myLongIndex = new ItemTypeIndex<>("long:");
  private final StructureStatisticsManager myStatisticManager;

  /**
   * Read only in initializeFileDB, so setEnv affects only a database opened after the call.
   */
  private Env myEnv = new Env(DEFAULT_CACHE_SIZE);
  private Map<Integer, RowSpec> myRowSpecMap;
  private Map<Integer, Long> myCreatorIndex;

  private DB myDB;

  public DiskBackedTransientRowManager(JiraHome jiraHome, ItemTypeRegistry itemTypeRegistry, ItemResolver itemResolver, StructureStatisticsManager statisticsManager) {
    super(itemResolver);
    myHomeDir = jiraHome.getLocalHome();
    myItemTypeRegistry = itemTypeRegistry;
    myStatisticManager = statisticsManager;
  }

  @Override
  protected void startComponent() throws Exception {
    myStatisticManager.addStatisticSource(new RowStatisticSource("transientTotalRowCount", this));
  }

  public void setEnv(Env env) {
    myEnv = env;
  }

  @Override
  public void stopComponent() {
    // Closing and nulling under myDBSync makes the next maybeInitialize open a fresh database. The
    // indexes are cleared afterwards because their cached tree sets belong to the closed one. The
    // key counter in the superclass is not reset.
    synchronized (myDBSync) {
      if (myDB != null) {
        myDB.close();
        myDB = null;
        myRowSpecMap = null;
        myCreatorIndex = null;
      }
    }
    myLongIndex.clear();
    myStringIndex.clear();
  }

  @Override
  protected void putRowSpec(int pk, RowSpec spec) {
    check();
    if (!maybeInitialize())
      return;

    // The spec is stored before the index entry, so if the index write fails the row can still be
    // read by id but is not found by item.
    try {
      myRowSpecMap.put(pk, spec);
      ItemIdentity itemId = spec.itemId;
      if (itemId.isLongId()) {
        myLongIndex.put(itemId.getItemType(), itemId.getLongId(), pk);
      } else {
        myStringIndex.put(itemId.getItemType(), itemId.getStringId(), pk);
      }
    } catch (IOError e) {
      logger.error("MapDB error", e);
    }
  }

  @Override
  protected RowSpec getRowSpec(int pk) {
    check();
    // Returning null here makes getRow raise MissingRowException.
    if (!maybeInitialize())
      return null;

    try {
      return myRowSpecMap.get(pk);
    } catch (IOError e) {
      logger.error("MapDB error. Cannot get row spec " + pk, e);
      return null;
    }
  }

  @Override
  protected boolean findRows(ItemIdentity itemId, IntPredicate filter, LongPredicate consumer) {
    // No maybeInitialize here: before the first write the indexes are empty, so the result is true
    // with no consumer calls.
    check();
    try {
      Iterable<Integer> pks;
      if (itemId.isLongId()) {
        pks = myLongIndex.get(itemId.getItemType(), itemId.getLongId());
      } else {
        pks = myStringIndex.get(itemId.getItemType(), itemId.getStringId());
      }
      if (filter != null) {
        // The filter is applied lazily while iterating, so getCreatorId runs once per candidate
        // key.
        pks = Iterables.filter(pks, filter::test);
      }
      for (int pk : pks) {
        // Iteration stops at the first row id the consumer rejects, and false is returned.
        if (!consumer.test(IdPartitioning.toIdFromTransient(pk)))
          return false;
      }
      return true;
    } catch (IOError e) {
      logger.error("MapDB error", e);
      // After an IOError, true is returned, the same as a completed iteration.
      return true;
    }
  }

  @Override
  public void deleteRowsCreatedBy(LongList generatorRows) {
    // TODO We cannot delete rows
  }

  @Override
  public void deleteTransientRows(LongList rows) {
    // TODO We cannot delete rows
  }

  @Override
  protected void putCreatorId(int pk, long creatorId) {
    check();
    // The field is read once into a local so that a concurrent stopComponent nulling it cannot
    // strike between the check and the use.
    Map<Integer, Long> creatorIndex = myCreatorIndex;
    if (creatorIndex != null) {
      creatorIndex.put(pk, creatorId);
    }
  }

  @Override
  protected long getCreatorId(int pk) {
    check();
    Map<Integer, Long> creatorIndex = myCreatorIndex;
    // With no database the creator id reads as 0, so the creator filter in findRows then matches
    // only creatorId 0.
    return creatorIndex != null ? StructureUtil.nnl(creatorIndex.get(pk)) : 0;
  }

  @Override
  public void clear(boolean resetId) {
    // TODO We cannot delete rows
  }

  private boolean maybeInitialize() {
    boolean initialized;
    synchronized (myDBSync) {
      if (myDB == null) {
        initialize();
      }
      // isClosed is checked as well, since a closed handle is unusable even when non-null.
      initialized = (myDB != null && !myDB.isClosed());
    }
    if (!initialized)
      logger.warn("MapDB is not initialized");
    return initialized;
  }

  private void initialize() {
    String cacheName;
    int attempt = 0;
    do {
      // Attempts 0, 1 and 2 use directories rows0, rows1 and rows2 under "structure", and the loop
      // ends at the first database that opens.
      cacheName = CACHE_NAME + attempt;
      File cacheDir = new File(myHomeDir, "structure" + File.separator + cacheName);
      myDB = initializeFileDB(cacheDir, "cache.db");
    } while (myDB == null && (++attempt < DB_INITIALIZATION_ATTEMPTS));
    if (myDB == null) {
      myDB = initializeMemoryDB();
    }

    // The map is named after the last directory tried, for example "rows1" when the second attempt
    // succeeds, or "rows2" for the in-memory fallback.
    myRowSpecMap = myDB.createTreeMap(cacheName)
      .valueSerializer(new RowSpecSerializer(myItemTypeRegistry)).make();

    myCreatorIndex = myDB.getTreeMap("creatorIndex");
  }

  private DB initializeFileDB(File cacheDir, String fileName) {
    // Deleting an existing directory means each start begins with an empty store, which matches
    // the superclass counter starting again from 0.
    if (cacheDir.exists()) {
      try {
        FileUtils.forceDelete(cacheDir);
      } catch (IOException e) {
        logger.warn("Rows cache directory cannot be deleted", e);
        return null;
      }
    }

    try {
      FileUtils.forceMkdir(cacheDir);
    } catch (IOException e) {
      logger.warn("Rows cache directory cannot be created", e);
      return null;
    }

    // Transactions are off and writes are asynchronous, and the LRU cache is sized from Env.
    DB fileDB = DBMaker.newFileDB(new File(cacheDir, fileName))
      .transactionDisable()
      .asyncWriteEnable()
      .cacheLRUEnable()
      .cacheSize(myEnv.getCacheSize())
      .make();
    // A database that comes back closed counts as failure and triggers the next attempt.
    return fileDB.isClosed() ? null : fileDB;
  }

  private DB initializeMemoryDB() {
    return DBMaker.newMemoryDB().transactionDisable().make();
  }


  public static class Env {
    private final int myCacheSize;

    public Env(int cacheSize) {
      myCacheSize = cacheSize;
    }

    public int getCacheSize() {
      return myCacheSize;
    }
  }

  /**
   * Record layout: an int type id from the registry, a boolean long-id flag, then either a long id
   * or an int length followed by that many chars, and finally semantics, creatorId and originalId
   * as longs. deserialize must read fields in exactly this order.
   */
  private static class RowSpecSerializer implements Serializer<RowSpec>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Marked transient, so Java serialization of this serializer skips the registry.
     */
    private final transient ItemTypeRegistry myItemTypeRegistry;

    private RowSpecSerializer(ItemTypeRegistry itemTypeRegistry) {
      myItemTypeRegistry = itemTypeRegistry;
    }

    @Override
    public void serialize(DataOutput out, RowSpec value) throws IOException {
      ItemIdentity itemId = value.itemId;
      out.writeInt(myItemTypeRegistry.getOrCreateTypeId(itemId.getItemType()));
      out.writeBoolean(itemId.isLongId());
      if (itemId.isLongId()) {
        out.writeLong(itemId.getLongId());
      } else {
        String stringId = StructureUtil.nn(itemId.getStringId());
        out.writeInt(stringId.length());
        out.writeChars(stringId);
      }
      out.writeLong(value.semantics);
      out.writeLong(value.creatorId);
      out.writeLong(value.originalId);
    }

    @Override
    public RowSpec deserialize(DataInput in, int available) throws IOException {
      String itemType = myItemTypeRegistry.getTypeKey(in.readInt());

      ItemIdentity itemId;
      boolean longId = in.readBoolean();
      if (longId) {
        itemId = ItemIdentity.longId(itemType, in.readLong());
      } else {
        int length = in.readInt();
        char[] value = new char[length];
        for (int i = 0; i < length; i++) {
          value[i] = in.readChar();
        }
        itemId = ItemIdentity.stringId(itemType, new String(value));
      }

      long semantics = in.readLong();
      long creatorId = in.readLong();
      long originalId = in.readLong();
      return new RowSpec(itemId, semantics, creatorId, originalId);
    }

    @Override
    public int fixedSize() {
      // -1 tells MapDB that records vary in size, as string ids of different lengths do.
      return -1;
    }
  }

  /**
   * Maps each item type to a MapDB tree set named by myKey plus the type, for example "long:"
   * followed by the type, with the sets cached in a HashMap guarded by myLock.
   */
  private class ItemTypeIndex<T> {
    private final String myKey;
    private final Map<String, NavigableSet<Fun.Tuple2<T, Integer>>> myIndex = new HashMap<>();
    private final ReadWriteLock myLock = new ReentrantReadWriteLock();

    public ItemTypeIndex(String key) {
      myKey = key;
    }

    private void clear() {
      myLock.writeLock().lock();
      try {
        myIndex.clear();
      } finally {
        myLock.writeLock().unlock();
      }
    }

    public void put(String itemType, T id, int pk) {
      // Get-or-create runs under the write lock and takes myDBSync inside it, so the lock order is
      // the index lock first and then the database lock.
      NavigableSet<Fun.Tuple2<T, Integer>> set = Util.withLock(myLock.writeLock(), () -> {
        NavigableSet<Fun.Tuple2<T, Integer>> set1 = myIndex.get(itemType);
        if (set1 == null) {
          synchronized (myDBSync) {
            if (myDB == null || myDB.isClosed()) {
              logger.warn("MapDB is not initialized");
              // When no database is open the result is null, and put then skips the entry.
              return null;
            }
            set1 = myDB.getTreeSet(myKey + itemType);
          }
          myIndex.put(itemType, set1);
        }
        return set1;
      });
      if (set != null) {
        set.add(Fun.t2(id, pk));
      }
    }

    public Iterable<Integer> get(String itemType, T id) {
      // Only the map lookup is done under the read lock, and a type never indexed yields an empty
      // result.
      NavigableSet<Fun.Tuple2<T, Integer>> set = Util.withLock(myLock.readLock(), () -> myIndex.get(itemType));
      if (set == null) {
        return Collections.emptyList();
      }
      //noinspection unchecked
      return Fun.filter(set, id);
    }
  }
}
