package com.almworks.jira.structure.item;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.event.index.IssueReindexListener;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps the last changes in memory: each recorded item moves the version on by one. An update from a version that is
 * no longer covered by the kept changes (or from another signature, after a reset) is total, and so is an update of
 * more items than the update limit. Reindexed issues count as changed; a full or project reindex resets the tracker.
 */
public class MemoryBasedItemTracker implements RemoteChangesAwareItemTracker, IssueReindexListener {
  private final int myMaxHistory;
  private final int myMaxUpdateSize;
  private final ArrayDeque<ItemIdentity> myChanges = new ArrayDeque<>();
  private int mySignature;
  private int myVersion;

  public MemoryBasedItemTracker() {
    this(DarkFeatures.getInteger("structure.itemTracker.maxHistory", 10000),
      DarkFeatures.getInteger("structure.itemTracker.maxUpdate", 10000));
  }

  public MemoryBasedItemTracker(int maxHistory, int maxUpdateSize) {
    myMaxHistory = maxHistory;
    myMaxUpdateSize = maxUpdateSize;
    mySignature = StructureUtil.createRuntimeSignature();
  }

  @NotNull
  @Override
  public synchronized DataVersion getCurrentVersion() {
    return new DataVersion(mySignature, myVersion);
  }

  @NotNull
  @Override
  public synchronized ItemVersionUpdate getUpdate(@NotNull DataVersion fromVersion) {
    DataVersion current = getCurrentVersion();
    if (fromVersion.equals(current)) return new ItemVersionUpdate.Empty(current);
    int count = myVersion - fromVersion.getVersion();
    if (!fromVersion.isComparable(current) || count < 0 || count > myChanges.size() || count > myMaxUpdateSize) {
      return new ItemVersionUpdate.Total(current);
    }
    Set<ItemIdentity> items = new LinkedHashSet<>();
    Iterator<ItemIdentity> it = myChanges.descendingIterator();
    for (int i = 0; i < count; i++) items.add(it.next());
    return new Incremental(fromVersion, current, Collections.unmodifiableSet(items));
  }

  @Override
  public void recordChange(ItemIdentity id) {
    recordChanges(Collections.singletonList(id));
  }

  @Override
  public synchronized void recordChanges(Iterable<ItemIdentity> ids) {
    for (ItemIdentity id : ids) {
      if (id == null) continue;
      myChanges.addLast(id);
      myVersion++;
      if (myChanges.size() > myMaxHistory) myChanges.removeFirst();
    }
  }

  @Override
  public void recordRemoteChanges(Iterable<ItemIdentity> ids) {
    recordChanges(ids);
  }

  @Override
  public synchronized void reset() {
    myChanges.clear();
    mySignature = StructureUtil.createRuntimeSignature();
    myVersion = 0;
  }

  @Override
  public void reindexDone(LongSizedIterable issueIds) {
    List<ItemIdentity> ids = new ArrayList<>(issueIds.size());
    for (LongIterator it = issueIds.iterator(); it.hasNext(); ) ids.add(CoreIdentities.issue(it.nextValue()));
    recordChanges(ids);
  }

  @Override
  public void fullReindexDone() {
    reset();
  }

  @Override
  public void projectReindexDone(long projectId) {
    reset();
  }

  private static final class Incremental extends ItemVersionUpdate {
    private final DataVersion myFrom;
    private final Set<ItemIdentity> myItems;

    Incremental(DataVersion from, DataVersion to, Set<ItemIdentity> items) {
      super(to);
      myFrom = from;
      myItems = items;
    }

    @Override
    public DataVersion getFromVersion() {
      return myFrom;
    }

    @Override
    public Set<ItemIdentity> getAffectedItems() {
      return myItems;
    }

    @Override
    public String toString() {
      return String.format("[%s->%s]%s", myFrom, getVersion(), myItems);
    }
  }
}
