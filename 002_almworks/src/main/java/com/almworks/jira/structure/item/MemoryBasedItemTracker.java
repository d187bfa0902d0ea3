package com.almworks.jira.structure.item;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.event.index.IssueReindexListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Item changes kept in memory, for a host of one node: each recording is a new version; an update from an earlier
 * version lists the items changed since. At most {@code maxChanges} item changes are kept, cut down to the last
 * {@code minChanges} when there are more; an update from a version whose changes are no longer kept, from another
 * signature (before a reset) or from the future is total.
 */
public class MemoryBasedItemTracker implements ItemTracker, IssueReindexListener {
  private static final int DEFAULT_MIN_CHANGES = 10000;
  private static final int DEFAULT_MAX_CHANGES = 20000;

  private final Random myRandom = new Random();
  private final int myMinChanges;
  private final int myMaxChanges;
  /** Item changes, oldest first. */
  private final ArrayDeque<Change> myChanges = new ArrayDeque<>();
  private int mySignature;
  private int myVersion;
  /** Changes up to this version are no longer kept. */
  private int myDroppedUpTo;

  public MemoryBasedItemTracker() {
    this(DEFAULT_MIN_CHANGES, DEFAULT_MAX_CHANGES);
  }

  public MemoryBasedItemTracker(int minChanges, int maxChanges) {
    // minChanges is clamped to [0, maxChanges]; e.g. (30000, 20000) trims down to 20000.
    myMinChanges = Math.max(0, Math.min(minChanges, maxChanges));
    // At least one change is kept.
    myMaxChanges = Math.max(1, maxChanges);
    // Starts with a nonzero signature and version 1.
    reset();
  }

  @NotNull
  @Override
  public synchronized DataVersion getCurrentVersion() {
    return new DataVersion(mySignature, myVersion);
  }

  @Override
  public void recordChange(ItemIdentity item) {
    recordChanges(Collections.singletonList(item));
  }

  @Override
  public synchronized void recordChanges(Iterable<ItemIdentity> items) {
    Iterator<ItemIdentity> it = items.iterator();
    // An empty input creates no version.
    if (!it.hasNext()) return;
    // One version per call, even when every item is null.
    myVersion++;
    while (it.hasNext()) {
      ItemIdentity item = it.next();
      if (item != null) myChanges.addLast(new Change(myVersion, item));
    }
    // Trimmed only past maxChanges, down to minChanges: with the defaults, 20001 changes become
    // the last 10000. The last removed change's version may keep some changes, but any update from
    // before it is total.
    if (myChanges.size() > myMaxChanges) {
      while (myChanges.size() > myMinChanges) {
        myDroppedUpTo = myChanges.removeFirst().version;
      }
    }
  }

  /** Forgets all changes: every receiver gets a total update next. */
  @Override
  public synchronized void reset() {
    int signature;
    do {
      signature = myRandom.nextInt();
    } while (signature == 0 || signature == mySignature);
    mySignature = signature;
    // Both start at 1, so an update from version 1 is empty until the next change.
    myVersion = 1;
    myDroppedUpTo = 1;
    myChanges.clear();
  }

  @NotNull
  @Override
  public synchronized ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    DataVersion current = getCurrentVersion();
    int from = fromVersion.getVersion();
    // E.g. version 50 with changes dropped up to version 12: from 12..49 is incremental, 50 is
    // empty, and 11 or 51 is total.
    if (fromVersion.getSignature() != mySignature || from > myVersion || from < myDroppedUpTo) {
      return new ItemVersionUpdate.Total(current);
    }
    if (from == myVersion) {
      return new ItemVersionUpdate.Empty(current);
    }
    Set<ItemIdentity> items = new LinkedHashSet<>();
    // Newest first, stopping at the first change not newer than from; versions only grow along the
    // deque.
    Iterator<Change> it = myChanges.descendingIterator();
    while (it.hasNext()) {
      Change change = it.next();
      if (change.version <= from) break;
      // A set keeps each item once, at its newest change; reversed, items come ordered by their
      // latest change, oldest first.
      items.add(change.item);
    }
    List<ItemIdentity> affected = new ArrayList<>(items);
    Collections.reverse(affected);
    return new Incremental(current, fromVersion, new LinkedHashSet<>(affected));
  }

  @Override
  public void reindexDone(LongSizedIterable issueIds) {
    List<ItemIdentity> items = new ArrayList<>(issueIds.size());
    // All reindexed issues are recorded as one version.
    for (LongIterator it : issueIds) {
      items.add(CoreIdentities.issue(it.value()));
    }
    recordChanges(items);
  }

  @Override
  public void fullReindexDone() {
    // After a full reindex everything is read again.
    reset();
  }

  /** The issues of the project are not known here: everything is to be read again. */
  @Override
  public void projectReindexDone(long projectId) {
    reset();
  }

  private static final class Change {
    final int version;
    final ItemIdentity item;

    Change(int version, ItemIdentity item) {
      this.version = version;
      this.item = item;
    }
  }

  private static final class Incremental extends ItemVersionUpdate {
    private final DataVersion myFromVersion;
    private final Set<ItemIdentity> myItems;

    Incremental(DataVersion version, DataVersion fromVersion, Set<ItemIdentity> items) {
      super(version);
      myFromVersion = fromVersion;
      myItems = Collections.unmodifiableSet(items);
    }

    @Override
    public DataVersion getFromVersion() {
      return myFromVersion;
    }

    @Override
    public Set<ItemIdentity> getAffectedItems() {
      return myItems;
    }

    @Override
    public String toString() {
      return String.format("inc[%s->%s %s]", myFromVersion, getVersion(), myItems);
    }
  }
}
