package com.almworks.integers;

import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class HashCollectionsTest {
  @Test
  void openHashSetFindsEveryValueLeftAfterRemovals() {
    LongOpenHashSet set = new LongOpenHashSet();
    for (long v = 0; v < 1000; v++) set.add(v * 16);
    for (long v = 0; v < 1000; v += 3) assertTrue(set.exclude(v * 16));
    for (long v = 0; v < 1000; v++) assertEquals(v % 3 != 0, set.contains(v * 16), "value " + v * 16);
    assertEquals(666, set.size());
    LongArray iterated = new LongArray(set);
    iterated.sort();
    assertTrue(iterated.isSortedUnique());
    assertEquals(666, iterated.size());
  }

  @Test
  void chainHashSetIteratesWhatIsLeft() {
    LongChainHashSet set = LongChainHashSet.createFrom(LongArray.create(1, 17, 33, 2, 5));
    set.remove(17);
    LongArray iterated = new LongArray(set);
    iterated.sort();
    assertEquals(LongArray.create(1, 2, 5, 33), iterated);
  }

  @Test
  void setsWithTheSameValuesAreEqual() {
    LongSet hashed = LongOpenHashSet.createFrom(3, 1, 2);
    LongSet sorted = LongListSet.setFromSortedUniqueList(LongArray.create(1, 2, 3));
    assertEquals(sorted, hashed);
    assertEquals(hashed, sorted);
    assertEquals(sorted.hashCode(), hashed.hashCode());
    assertNotEquals(LongOpenHashSet.createFrom(1, 2), sorted);
  }

  @Test
  void mapIterationGivesEachPairOnce() {
    LongObjHppcOpenHashMap<String> map = new LongObjHppcOpenHashMap<>();
    map.put(0, "zero");
    map.put(7, "seven");
    map.put(-3, "minus three");
    map.remove(7);
    LongObjHppcOpenHashMap<String> seen = new LongObjHppcOpenHashMap<>();
    for (LongObjIterator<String> it : map) assertNull(seen.put(it.left(), it.right()));
    assertEquals(2, seen.size());
    assertEquals("zero", seen.get(0));
    assertEquals("minus three", seen.get(-3));
  }

  @Test
  void lgetReadsWhatContainsKeyFound() {
    LongLongHppcOpenHashMap map = new LongLongHppcOpenHashMap();
    map.put(5, 50);
    map.put(6, 60);
    assertTrue(map.containsKey(6));
    assertEquals(60, map.lget());
    assertFalse(map.containsKey(7));
    assertEquals(0, map.get(7));
  }
}
