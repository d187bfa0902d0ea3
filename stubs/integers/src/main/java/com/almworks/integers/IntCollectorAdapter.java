// Stand-in for the maker's integers library (com.almworks.integers), written from the project's callers.
package com.almworks.integers;

/** A collector for which a subclass gives add(int) only. */
public abstract class IntCollectorAdapter extends AbstractIntCollector {
}
