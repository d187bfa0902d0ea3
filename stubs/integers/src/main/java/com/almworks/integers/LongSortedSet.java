// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A set whose iterator gives its values in ascending order. */
public interface LongSortedSet extends LongSet {
}
