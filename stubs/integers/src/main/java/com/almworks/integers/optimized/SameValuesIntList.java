// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers.optimized;

import com.almworks.integers.IntSameValuesList;

/** The same list as {@link IntSameValuesList}, under its older package. */
public class SameValuesIntList extends IntSameValuesList {
}
