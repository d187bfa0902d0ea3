package com.almworks.jira.structure.api.structure.history;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Which history entries to find: lists of what the entries must concern ("is") or must not ("not"),
 * authors, operations, a time range and a starting entry ID (entries older than it). An empty "is" list
 * means no restriction.
 */
public final class HistoryQuery {
  /** Operations to find; null for all. */
  @Nullable
  public final Set<HistoryEntry.Operation> operations;
  @NotNull
  public final LongList isIssuesSorted;
  @NotNull
  public final LongList notIssuesSorted;
  @NotNull
  public final LongList isStructuresSorted;
  @NotNull
  public final LongList notStructuresSorted;
  @NotNull
  public final Set<String> isAuthors;
  @NotNull
  public final Set<String> notAuthors;
  @NotNull
  public final LongList isProjectsSorted;
  @NotNull
  public final LongList notProjectsSorted;
  @NotNull
  public final LongList isSynchronizersSorted;
  @NotNull
  public final LongList notSynchronizersSorted;
  /** Items that changed rows must be under; empty for no restriction. */
  @NotNull
  public final Set<ItemIdentity> isAncestors;
  @NotNull
  public final Set<ItemIdentity> notAncestors;
  /**
   * minDate, maxDate and startId are kept exactly as given, with no normalizing.
   */
  @Nullable
  public final Long minDate;
  @Nullable
  public final Long maxDate;
  @Nullable
  public final Long startId;

  /** Entries of one structure, older than the given entry ID (all if null). */
  public HistoryQuery(long structureId, @Nullable Long startId) {
    // Only the structure and startId filters are set. Every other null argument becomes an empty
    // list or set (no restriction), and null operations mean all operations.
    this(null, null, null, LongArray.create(structureId), null, null, null, null, null, null, null, null, null, null, null, startId);
  }

  public HistoryQuery(@Nullable Iterable<HistoryEntry.Operation> operations, @Nullable LongList isIssues, @Nullable LongList notIssues,
    @Nullable LongList isStructures, @Nullable LongList notStructures, @Nullable Set<String> isAuthors, @Nullable Set<String> notAuthors,
    @Nullable LongList isProjects, @Nullable LongList notProjects, @Nullable LongList isSynchronizers, @Nullable LongList notSynchronizers,
    @Nullable Set<ItemIdentity> isAncestors, @Nullable Set<ItemIdentity> notAncestors, @Nullable Long minDate, @Nullable Long maxDate,
    @Nullable Long startId)
  {
    if (operations == null) {
      this.operations = null;
    } else {
      // EnumSet drops repeated operations. An empty iterable gives an empty, non-null set, which
      // is kept distinct from null.
      Set<HistoryEntry.Operation> ops = EnumSet.noneOf(HistoryEntry.Operation.class);
      for (HistoryEntry.Operation op : operations) ops.add(op);
      this.operations = Collections.unmodifiableSet(ops);
    }
    isIssuesSorted = sorted(isIssues);
    notIssuesSorted = sorted(notIssues);
    isStructuresSorted = sorted(isStructures);
    notStructuresSorted = sorted(notStructures);
    this.isAuthors = set(isAuthors);
    this.notAuthors = set(notAuthors);
    isProjectsSorted = sorted(isProjects);
    notProjectsSorted = sorted(notProjects);
    isSynchronizersSorted = sorted(isSynchronizers);
    notSynchronizersSorted = sorted(notSynchronizers);
    this.isAncestors = set(isAncestors);
    this.notAncestors = set(notAncestors);
    this.minDate = minDate;
    this.maxDate = maxDate;
    this.startId = startId;
  }

  /**
   * Null and empty both give LongList.EMPTY. Otherwise the list is copied before sorting, so the
   * caller's list is never changed. sortUnique also drops repeats: [5, 2, 5] becomes [2, 5].
   */
  private static LongList sorted(@Nullable LongList list) {
    if (list == null || list.isEmpty()) return LongList.EMPTY;
    LongArray r = LongArray.copy(list);
    r.sortUnique();
    return r;
  }

  private static <T> Set<T> set(@Nullable Set<T> set) {
    // Null and empty give the shared empty set. Otherwise the set is copied into a LinkedHashSet,
    // which keeps the caller's order, and wrapped as unmodifiable.
    return set == null || set.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(set));
  }

  @Override
  public String toString() {
    return "HistoryQuery{ops=" + operations + ", issues=" + isIssuesSorted + "/-" + notIssuesSorted + ", structures=" + isStructuresSorted
      + "/-" + notStructuresSorted + ", authors=" + isAuthors + "/-" + notAuthors + ", projects=" + isProjectsSorted + "/-" + notProjectsSorted
      + ", synchronizers=" + isSynchronizersSorted + "/-" + notSynchronizersSorted + ", ancestors=" + isAncestors + "/-" + notAncestors
      + ", dates=" + minDate + ".." + maxDate + ", start=" + startId + '}';
  }
}
