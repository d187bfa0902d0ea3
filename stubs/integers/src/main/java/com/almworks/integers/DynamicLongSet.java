// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

public class DynamicLongSet extends SortedLongArraySet {
}
