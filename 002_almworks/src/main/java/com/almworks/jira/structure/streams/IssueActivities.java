/*
 * Turns an activity-stream request into a structure history query. getOperations keeps only the
 * item activities that the request's activity filter allows, and maps each verb back to a history
 * operation through the inverse verb map. createQuery then combines those operations with the
 * include/exclude id lists the caller passes in, the request's user filter and its date bounds
 * into one HistoryQuery.
 */
package com.almworks.jira.structure.streams;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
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
import java.util.Set;

public class IssueActivities {
  /**
   * The bimap requires that no two operations share a verb, so the inverse below resolves each
   * verb to exactly one operation.
   */
  public static final BiMap<HistoryEntry.Operation,ActivityVerb> TYPES_TO_VERBS = ImmutableBiMap.of(
      HistoryEntry.Operation.ADD, StructureStreams.Verbs.ADD,
      HistoryEntry.Operation.COPY, StructureStreams.Verbs.COPY,
      HistoryEntry.Operation.MOVE, StructureStreams.Verbs.MOVE,
      HistoryEntry.Operation.REMOVE, StructureStreams.Verbs.REMOVE
  );
  public static final BiMap<ActivityVerb, HistoryEntry.Operation> VERBS_TO_TYPES = TYPES_TO_VERBS.inverse();
  /**
   * Every activity here is on the item object type; getOperations filters this list, so an
   * operation that is mapped above but left out here can never be requested.
   */
  public static final List<Pair<ActivityObjectType,ActivityVerb>> ACTIVITIES = ImmutableList.of(
      Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.ADD),
      Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.COPY),
      Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.MOVE),
      Pair.pair(StructureStreams.ObjectTypes.ITEM, StructureStreams.Verbs.REMOVE)
  );

  public static HistoryQuery createQuery(ActivityRequest request, LongList isIssues, LongList notIssues, LongList isProjects, LongList notProjects, LongList isStructures, LongList notStructures, LongList isSynchronizers, LongList notSynchronizers, Set<ItemIdentity> isAncestors, Set<ItemIdentity> notAncestors, Iterable<HistoryEntry.Operation> operations) {
    // The user is/not values both come from the one USER standard filter entry; the date bounds
    // become epoch milliseconds, or null when the request sets none.
    return new HistoryQuery(operations, isIssues, notIssues, isStructures, notStructures,
        Filters.getIsValues(request.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey())),
        Filters.getNotValues(request.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey())),
        isProjects, notProjects, isSynchronizers, notSynchronizers, isAncestors, notAncestors,
        toDate(Filters.getMinDate(request)), toDate(Filters.getMaxDate(request)), null);
  }

  /**
   * A null Option and an undefined one both give null, meaning no bound; a date one second after
   * the epoch gives 1000.
   */
  private static Long toDate(Option<Date> minDate) {
    return minDate == null || !minDate.isDefined() ? null : minDate.get().getTime();
  }

  public static Iterable<HistoryEntry.Operation> getOperations(ActivityRequest request) {
    // The chain is lazy and runs again on each iteration: filter ACTIVITIES by the request, take
    // each pair's verb, then look it up. Functions.forMap throws for a verb missing from
    // VERBS_TO_TYPES, so every verb in ACTIVITIES needs an entry there.
    return Iterables.transform(Iterables.transform(Iterables.filter(ACTIVITIES, Filters.inActivities(request)), Pairs.second()), Functions.forMap(VERBS_TO_TYPES));
  }
}
