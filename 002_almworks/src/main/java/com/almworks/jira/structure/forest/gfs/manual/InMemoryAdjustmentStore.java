/*
 * Keeps manual adjustments in memory, indexed both by a string key and by a generated numeric id.
 * Every public method is synchronized so the two maps change together. Adding assigns the next id
 * and writes both maps, while deleting and replacing find the owning key by scanning every per-key
 * id list.
 */
package com.almworks.jira.structure.forest.gfs.manual;

import com.almworks.integers.LongArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InMemoryAdjustmentStore implements ManualAdjustmentStore {
  /**
   * Ids start at 1 and only increase, so within one store an id is not handed out again after its
   * adjustment is deleted.
   */
  private long myNextId = 1;
  private final Map<String, LongArray> myAdjustmentsByKey = new HashMap<>();
  private final Map<Long, Adjustment> myAdjustmentsById = new HashMap<>();

  @Override
  public synchronized long addAdjustment(@NotNull String key, @NotNull Adjustment adjustment) {
    final long id = myNextId++;
    myAdjustmentsById.put(id, adjustment);
    myAdjustmentsByKey.computeIfAbsent(key, k -> new LongArray()).add(id);
    adjustment.setId(id);
    return id;
  }

  @Override
  public synchronized String deleteAdjustment(long adjId) {
    if (myAdjustmentsById.remove(adjId) != null) {
      // The filter's remove call both tests for the id and deletes it from that key's list, so
      // finding the key and unlinking the id happen in one pass.
      final Optional<Map.Entry<String, LongArray>> entry = myAdjustmentsByKey.entrySet()
        .stream()
        .filter(e -> e.getValue().remove(adjId))
        .findAny();
      entry.ifPresent(e -> {
        // A key whose list becomes empty is dropped, so later scans and lookups no longer see it.
        if (e.getValue().isEmpty()) {
          myAdjustmentsByKey.remove(e.getKey());
        }
      });
      return entry.map(Map.Entry::getKey).orElse(null);
    }
    return null;
  }

  @Override
  public synchronized @Nullable String replaceAdjustment(@NotNull Adjustment adjustment) {
    final long adjId = adjustment.getId();
    assert adjId > 0 : adjustment;
    // Only an id already in the store is replaced; an unknown id leaves both maps untouched and
    // yields null.
    if (myAdjustmentsById.replace(adjId, adjustment) != null) {
      return myAdjustmentsByKey.entrySet()
        .stream()
        .filter(e -> e.getValue().contains(adjId))
        .findAny()
        .map(Map.Entry::getKey)
        .orElse(null);
    }
    return null;
  }

  @Override
  public synchronized @Nullable ManualAdjustments getAdjustments(@NotNull String key) {
    final LongArray ids = myAdjustmentsByKey.get(key);
    // An unknown key and a key with an empty list both give null rather than an empty result.
    return ids == null || ids.isEmpty() ? null : new ManualAdjustments(
      ids.toList().stream().map(myAdjustmentsById::get).collect(Collectors.toList()));
  }

}
