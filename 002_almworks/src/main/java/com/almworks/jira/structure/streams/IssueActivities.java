package com.almworks.jira.structure.streams;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.history.HistoryEntryType;
import com.almworks.jira.structure.history.HistoryQuery;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.api.common.Pairs;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.google.common.base.Functions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.List;

/**
 * Fixed title, summary and content for a stream entry; the same strings are returned whatever
 * entry is passed in.
 */
public class IssueActivities {
  /**
   * Must stay one-to-one, since ImmutableBiMap rejects a repeated verb and VERBS_TO_TYPES is its
   * inverse.
   */
  public static final BiMap<HistoryEntryType,ActivityVerb> TYPES_TO_VERBS = ImmutableBiMap.of(
      HistoryEntryType.ADD, StructureStreams.Verbs.ADD,
      HistoryEntryType.MOVE, StructureStreams.Verbs.MOVE,
      HistoryEntryType.REMOVE, StructureStreams.Verbs.REMOVE
  );
  public static final BiMap<ActivityVerb, HistoryEntryType> VERBS_TO_TYPES = TYPES_TO_VERBS.inverse();
  /**
   * Every verb here must be a key of VERBS_TO_TYPES, or getTypes fails when mapping it.
   */
  public static final List<Pair<ActivityObjectType,ActivityVerb>> ACTIVITIES = ImmutableList.of(
      Pair.pair(StructureStreams.ObjectTypes.ISSUE, StructureStreams.Verbs.ADD),
      Pair.pair(StructureStreams.ObjectTypes.ISSUE, StructureStreams.Verbs.MOVE),
      Pair.pair(StructureStreams.ObjectTypes.ISSUE, StructureStreams.Verbs.REMOVE)
  );

  /**
   * The user filter comes from the request's standard filters, and dates from its min/max;
   * everything else is supplied by the caller.
   */
  public static HistoryQuery createQuery(ActivityRequest request, LongList isIssues, LongList notIssues, LongList isProjects, LongList notProjects, LongList isStructures, LongList notStructures, LongList isSynchronizers, LongList notSynchronizers, LongList isAncestors, LongList notAncestors, Iterable<HistoryEntryType> types) {
    return new HistoryQuery(types, isIssues, notIssues, isStructures, notStructures,
        Filters.getIsValues(request.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey())),
        Filters.getNotValues(request.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey())),
        isProjects, notProjects, isSynchronizers, notSynchronizers, isAncestors, notAncestors,
        toDate(Filters.getMinDate(request)), toDate(Filters.getMaxDate(request)));
  }

  /**
   * An absent or undefined option becomes null, meaning that side of the date range is open.
   */
  private static Date toDate(Option<Date> minDate) {
    return minDate == null || !minDate.isDefined() ? null : minDate.get();
  }

  public static Iterable<HistoryEntryType> getTypes(ActivityRequest request) {
    // Keeps the activities the request selects, takes their verbs and maps each to a history type.
    // This is a lazy view, so it is recomputed on every iteration.
    return Iterables.transform(Iterables.transform(Iterables.filter(ACTIVITIES, Filters.inActivities(request)), Pairs.second()), Functions.forMap(VERBS_TO_TYPES));
  }
}
