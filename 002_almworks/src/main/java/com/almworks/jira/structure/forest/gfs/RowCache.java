/*
 * Loads rows from a RowStore through one of three cache policies: none, an unbounded map, or a
 * least-recently-used map capped at a size. Factory picks the policy once from a size read from a
 * dark-feature setting, and every cache it returns forwards misses to the shared store via
 * loadRow. Caches are keyed by row id only, so a cached row is whatever the first load for that id
 * returned, and later calls with a different itemVisible get that same row.
 */
package com.almworks.jira.structure.forest.gfs;

import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

interface RowCache {
  @NotNull
  StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException;

  abstract class Abstract implements RowCache {
    @NotNull
    protected final RowStore myRowStore;

    public Abstract(@NotNull RowStore rowStore) {
      myRowStore = rowStore;
    }

    @NotNull
    protected StructureRow loadRow(long rowId, Boolean itemVisible) throws MissingRowException {
      return myRowStore.getRow(rowId, itemVisible);
    }
  }

  class NoCache extends Abstract {
    public NoCache(@NotNull RowStore rowStore) {
      super(rowStore);
    }

    @NotNull
    @Override
    public StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException {
      return loadRow(rowId, itemVisible);
    }
  }

  class Unlimited extends Abstract {
    private final LongObjHppcOpenHashMap<StructureRow> myCache = new LongObjHppcOpenHashMap<>();

    public Unlimited(@NotNull RowStore rowStore) {
      super(rowStore);
    }

    @NotNull
    @Override
    public StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException {
      StructureRow row;
      // lget returns the value found by the preceding containsKey, so a hit needs no second
      // lookup.
      if (myCache.containsKey(rowId)) {
        row = myCache.lget();
      } else {
        row = loadRow(rowId, itemVisible);
        myCache.put(rowId, row);
      }
      return row;
    }
  }

  class Limited extends Abstract {
    private final LinkedHashMap<Long, StructureRow> myCache;

    public Limited(@NotNull RowStore rowStore, int maxSize) {
      super(rowStore);
      // Access order plus removeEldestEntry gives LRU eviction: with maxSize 2, loading 1 and 2,
      // reading 1, then loading 3 evicts 2.
      myCache = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, StructureRow> eldest) {
          return size() > maxSize;
        }
      };
    }

    @NotNull
    @Override
    public StructureRow getRow(long rowId, Boolean itemVisible) throws MissingRowException {
      StructureRow row = myCache.get(rowId);
      // Loaded rows are never null, so null from get means a miss.
      if (row == null) {
        row = loadRow(rowId, itemVisible);
        myCache.put(rowId, row);
      }
      return row;
    }
  }

  class Parameters {
    /**
     * Falls back to 10000 when the setting is not given.
     */
    private final int myMaxSize = DarkFeatures.getInteger("structure.gfs.rowCache.maxSize", 10000);
  }

  class Factory {
    private final RowStore myRowStore;
    private final int myMaxSize;

    public Factory(RowStore rowStore, Parameters parameters) {
      myRowStore = rowStore;
      myMaxSize = parameters.myMaxSize;
    }

    @NotNull
    public RowCache newCache() {
      // A positive size gives a capped cache, a negative size an unbounded one, and zero disables
      // caching.
      if (myMaxSize > 0) {
        return new Limited(myRowStore, myMaxSize);
      }
      if (myMaxSize < 0) {
        return new Unlimited(myRowStore);
      }
      return new NoCache(myRowStore);
    }
  }
}
