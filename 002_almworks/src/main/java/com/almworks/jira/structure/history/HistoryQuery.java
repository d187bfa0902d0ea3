/*
 * Immutable set of criteria for selecting history entries: entry types; include and exclude lists
 * of issues, structures, authors, projects, synchronizers and ancestors; and an optional date
 * range. The constructor normalizes input so readers need few null checks. Null lists become
 * LongList.EMPTY, author iterables become immutable sets, and dates become millisecond values. A
 * type set covering every type becomes null. toString builds a compact text once and caches it in
 * a volatile field.
 */
package com.almworks.jira.structure.history;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.ToString;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HistoryQuery {
  /**
   * Every entry type in declaration order; used to tell whether a types filter restricts anything.
   */
  public static final List<HistoryEntryType> ALL_TYPES = Collections.unmodifiableList(Arrays.asList(HistoryEntryType.values()));

  /**
   * Null when every type was given. A null or empty input ends up here as an empty set, not null,
   * because an empty set does not contain all three types.
   */
  @Nullable
  public final Set<HistoryEntryType> types;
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
  @NotNull
  public final LongList isAncestorsSorted;
  @NotNull
  public final LongList notAncestorsSorted;
  /**
   * Milliseconds from Date.getTime, or null for an open end.
   */
  @Nullable
  public final Long minDate;
  @Nullable
  public final Long maxDate;

  /**
   * Lazily built toString text; volatile so other threads see the finished string, and two threads
   * may each build it once.
   */
  private volatile String myStringRepresentation;

  public HistoryQuery(Iterable<HistoryEntryType> types, LongList isIssuesSorted, LongList notIssuesSorted,
    LongList isStructuresSorted, LongList notStructuresSorted, Iterable<String> isAuthors, Iterable<String> notAuthors,
    LongList isProjectsSorted, LongList notProjectsSorted, LongList isSynchronizersSorted,
    LongList notSynchronizersSorted, LongList isAncestorsSorted, LongList notAncestorsSorted, Date minDate, Date maxDate)
  {
    Set<HistoryEntryType> typeSet = set(types);
    this.types = typeSet.containsAll(ALL_TYPES) ? null : typeSet;
    this.isIssuesSorted = nn(isIssuesSorted);
    this.notIssuesSorted = nn(notIssuesSorted);
    this.isStructuresSorted = nn(isStructuresSorted);
    this.notStructuresSorted = nn(notStructuresSorted);
    this.isAuthors = set(isAuthors);
    this.notAuthors = set(notAuthors);
    this.isProjectsSorted = nn(isProjectsSorted);
    this.notProjectsSorted = nn(notProjectsSorted);
    this.isSynchronizersSorted = nn(isSynchronizersSorted);
    this.notSynchronizersSorted = nn(notSynchronizersSorted);
    this.isAncestorsSorted = nn(isAncestorsSorted);
    this.notAncestorsSorted = nn(notAncestorsSorted);
    this.minDate = minDate != null ? minDate.getTime() : null;
    this.maxDate = maxDate != null ? maxDate.getTime() : null;
  }

  private static LongList nn(LongList list) {
    // Lists are kept as passed, without copying or sorting.
    return list == null ? LongList.EMPTY : list;
  }

  private static <T> Set<T> set(Iterable<T> it) {
    // Null gives an empty set. Otherwise the result is an immutable copy, which drops duplicates
    // and rejects null elements.
    return it == null ? ImmutableSortedSet.<T>of() : ImmutableSet.copyOf(it);
  }

  @Override
  public String toString() {
    String s = myStringRepresentation;
    if (s != null)
      return s;
    StringBuilder sb = ToString.begin("query");
    // Only non-empty criteria are written; types is skipped when null, which stands for all types.
    append(sb, "types", types);
    append(sb, "structures+", isStructuresSorted);
    append(sb, "structures-", notStructuresSorted);
    append(sb, "issues+", isIssuesSorted);
    append(sb, "issues-", notIssuesSorted);
    append(sb, "users+", isAuthors);
    append(sb, "users-", notAuthors);
    append(sb, "projects+", isProjectsSorted);
    append(sb, "projects-", notProjectsSorted);
    append(sb, "syncs+", isSynchronizersSorted);
    append(sb, "syncs-", notSynchronizersSorted);
    append(sb, "ancestors+", isAncestorsSorted);
    append(sb, "ancestors-", notAncestorsSorted);
    if (minDate != null || maxDate != null) {
      // A fresh SimpleDateFormat each time, since that class is not thread-safe; times are shown
      // in the JVM's default zone.
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
      if (minDate != null)
        ToString.append(sb, "from", dateFormat.format(new Date(minDate)));
      if (maxDate != null)
        ToString.append(sb, "until", dateFormat.format(new Date(maxDate)));
    }
    s = ToString.end(sb);
    myStringRepresentation = s;
    return s;
  }

  private void append(StringBuilder sb, String name, Collection c) {
    if (c != null && !c.isEmpty())
      ToString.append(sb, name, c);
  }

  /**
   * Writes for example "issues+=(3,5,8)," for the list 3,5,8, with a trailing comma; a null or
   * empty list writes nothing.
   */
  private void append(StringBuilder sb, String name, LongList list) {
    if (list != null && !list.isEmpty()) {
      sb.append(name).append("=");
      String sep = "(";
      for (LongIterator ii : list) {
        sb.append(sep).append(ii.value());
        sep = ",";
      }
      sb.append(")").append(",");
    }
  }
}
