package com.almworks.integers;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SortedLongListsTest {
  @Test
  void unionAndMinusOfSortedUniqueLists() {
    LongList a = LongArray.create(1, 3, 5, 7);
    LongList b = LongArray.create(0, 3, 4, 7, 9);
    assertEquals(LongArray.create(0, 1, 3, 4, 5, 7, 9), LongCollections.unionSortedUnique(a, b));
    assertEquals(LongArray.create(1, 5), LongCollections.complementSorted(a, b));
    assertEquals(LongArray.create(3, 7), new LongArray(new LongIntersectionIterator(a, b)));
    assertTrue(LongCollections.hasComplement(a, b));
    assertFalse(LongCollections.hasComplement(LongArray.create(3, 7), b));
    assertFalse(LongCollections.hasIntersection(LongArray.create(2, 6), b));
  }

  @Test
  void setBuilderGivesSortedUniqueValues() {
    LongSetBuilder builder = new LongSetBuilder();
    builder.addAll(5, 1, 5, 3);
    builder.mergeFromSortedCollection(LongArray.create(2, 3, 8));
    builder.add(1);
    assertEquals(LongArray.create(1, 2, 3, 5, 8), builder.toSortedCollection());
  }

  @Test
  void binarySearchGivesIndexOrEncodedInsertionPoint() {
    LongArray sorted = LongArray.create(10, 20, 30, 40);
    assertEquals(2, sorted.binarySearch(30));
    assertEquals(-1, sorted.binarySearch(5));
    assertEquals(-3, sorted.binarySearch(25));
    assertEquals(-5, sorted.binarySearch(50));
    assertEquals(-2, sorted.subList(1, 4).binarySearch(25));
    assertTrue(LongListSet.setFromSortedUniqueList(sorted).contains(40));
  }

  @Test
  void sortMovesParallelListsAlong() {
    LongArray keys = LongArray.create(30, 10, 20);
    LongArray values = LongArray.create(3, 1, 2);
    keys.sort(values);
    assertEquals(LongArray.create(10, 20, 30), keys);
    assertEquals(LongArray.create(1, 2, 3), values);
  }
}
