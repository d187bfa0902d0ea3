/*
 * Helpers for backup code: functions reading a history entry's version and structure, a factory
 * for long-to-long maps, error-message formatting, and a long-keyed map that creates and stores a
 * default value on a missing key.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongList;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.util.La;

import org.jetbrains.annotations.NotNull;

public class BackupUtil {
  static La<HistoryEntry, Integer> ENTRY_VERSION = new La<HistoryEntry, Integer>() {
    @Override
    public Integer la(HistoryEntry argument) {
      return argument.getVersion();
    }
  };

  static La<HistoryEntry, Long> ENTRY_STRUCTURE = new La<HistoryEntry, Long>() {
    @Override
    public Long la(HistoryEntry argument) {
      return argument.getStructure();
    }
  };

  static La<Void, LongLongHppcOpenHashMap> LONG_LONG_MAP_CREATOR = new La<Void, LongLongHppcOpenHashMap>() {
    @Override
    public LongLongHppcOpenHashMap la(Void argument) {
      return new LongLongHppcOpenHashMap();
    }
  };

  private static long last(LongList pathTo) {
    // Returns the last element, or 0 when the list is null or empty; for example, [4, 9] gives 9.
    return pathTo != null && !pathTo.isEmpty() ? pathTo.get(pathTo.size() - 1) : 0;
  }

  public static String errorMessage(String msg, @NotNull Throwable throwable) {
    // Only the direct cause is added; for example, msg "Failed" with a wrapped exception gives
    // "Failed; <throwable>; <cause>".
    Throwable cause = throwable.getCause();
    return msg + "; " + throwable + (cause == null ? "" : "; " + cause);
  }

  static class LongObjDefaultMap<T> extends LongObjHppcOpenHashMap<T> {
    private final La<Void, T> myDefaultCreator;

    protected LongObjDefaultMap(La<Void, T> defaultCreator) {
      myDefaultCreator = defaultCreator;
    }

    @Override
    public T get(long key) {
      // A missing key gets a value from the creator (called with null) that is stored, so later
      // gets return that same object; lget() reads the value found by the containsKey lookup just
      // before it.
      T res;
      if (containsKey(key)) {
        res = lget();
      } else {
        res = myDefaultCreator.la(null);
        put(key, res);
      }

      return res;
    }
  }
}
