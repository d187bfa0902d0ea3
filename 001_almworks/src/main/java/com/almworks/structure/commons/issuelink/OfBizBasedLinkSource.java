/*
 * Finds issue links by querying the IssueLink entity through the OfBiz delegator in batches, and
 * reports each matching link end to a consumer. findLinks splits the ids into slices no larger
 * than the batch limit. It builds one select per slice, with an optional link type filter and
 * ordering, and hands each returned row to processLink. processLink decides which end or ends
 * belong to the requested issues and calls the consumer with the requested issue first. Both
 * tuning values come from dark feature settings read once, when the object is constructed.
 */
package com.almworks.structure.commons.issuelink;

import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.atlassian.jira.entity.Select;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityExprList;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

public class OfBizBasedLinkSource implements IssueLinksBulkSource {
  private final OfBizDelegator myDelegator;
  /**
   * Read once per instance and returned unchanged by adviseBulkThreshold; defaults to 1.
   */
  private final int myBulkPreloadThreshold = DarkFeatures.getInteger("structure.feature.links.ofbizBatchingThreshold", 1);
  /**
   * Maximum number of ids per IN list; defaults to the delegator's query batch size.
   */
  private final int myBatchParamsLimit = DarkFeatures.getInteger("structure.feature.links.ofbizBatchSize", DefaultOfBizDelegator.getQueryBatchSize());

  public OfBizBasedLinkSource(OfBizDelegator delegator) {
    myDelegator = delegator;
  }

  @Override
  public void findLinks(@NotNull LongSizedIterable issueIds, @Nullable Long linkTypeId,
                        @NotNull LinkDirection direction, @NotNull LinkOrdering ordering,
                        boolean provideLinkTypeId, boolean provideLinkId,
                        @NotNull LinkConsumer consumer) {
    // A LongSet argument is used as is; any other iterable is copied into a hash set for the
    // contains checks.
    LongSet parents = (issueIds instanceof LongSet) ? (LongSet)issueIds : LongOpenHashSet.createFrom(issueIds);
    // With a fixed type, the linktype column is not selected and the argument itself is reported;
    // otherwise each row's linktype is read.
    Function<GenericValue, Long> linkTypeIdFunc = linkTypeId == null ? gv -> gv.getLong("linktype") : gv -> linkTypeId;
    Function<GenericValue, Long> linkIdFunc = provideLinkId ? gv -> gv.getLong("id") : gv -> null;
    // Example: 2500 ids with a limit of 1000 and direction OUTWARD give slices of 1000, 1000 and
    // 500; with ANY the limit halves to 500, giving five slices. An empty id list gives no slices,
    // so no query runs and the consumer is never called.
    for (List<Long> issueSlice : Lists.partition(toList(issueIds), scaleBatchSize(myBatchParamsLimit, direction))) {
      Select.WhereContext<GenericValue> where = Select.columns(columns(linkTypeId, provideLinkTypeId, provideLinkId)).
                      from("IssueLink").
                      whereCondition(getIssueCondition(direction, issueSlice));
      addLinkTypeId(where, linkTypeId);
      addOrdering(where, ordering);
      // Ends are tested against the current slice so a link spanning two slices is reported once per end.
      LongSet sliceParents = issueSlice.size() == issueIds.size() ? parents : toSet(issueSlice);
      where.runWith(myDelegator).forEach(link -> processLink(sliceParents, link, direction, linkTypeIdFunc, linkIdFunc, consumer));
    }
  }

  /**
   * UNORDERED matches no case, so no ORDER BY is added and rows arrive in whatever order the query
   * returns them.
   */
  private void addOrdering(Select.WhereContext<GenericValue> where, LinkOrdering ordering) {
    switch (ordering) {
      case ID -> where.orderBy("id");
      case SEQUENCE -> where.orderBy("sequence");
    }
  }

  private void addLinkTypeId(Select.WhereContext<GenericValue> where, @Nullable Long linkTypeId) {
    if (linkTypeId != null) {
      where.andEqual("linktype", linkTypeId);
    }
  }

  /**
   * source and destination are always selected. linktype is added only when a type is wanted and
   * not already fixed by the filter; id is added only when requested.
   */
  private List<String> columns(@Nullable Long linkTypeId, boolean provideLinkTypeId, boolean provideLinkId) {
    List<String> columns = new ArrayList<>(4);
    columns.add("source");
    columns.add("destination");
    if (provideLinkTypeId && linkTypeId == null) {
      columns.add("linktype");
    }
    if (provideLinkId) {
      columns.add("id");
    }
    return columns;
  }

  @Override
  public int adviseBulkThreshold() {
    return myBulkPreloadThreshold;
  }

  private static LongSet toSet(List<Long> ids) {
    LongOpenHashSet set = new LongOpenHashSet();
    for (Long id : ids) {
      set.add(id);
    }
    return set;
  }

  /**
   * A LongList converts directly; other iterables are boxed one value at a time in iteration
   * order, keeping any duplicates.
   */
  private static List<Long> toList(LongSizedIterable iterable) {
    if (iterable instanceof LongList) {
      return ((LongList)iterable).toList();
    }
    List<Long> list = new ArrayList<>(iterable.size());
    iterable.forEach(it -> list.add(it.value()));
    return list;
  }

  /**
   * ANY matches rows where either end is in the slice; OUTWARD matches on source and INWARD on
   * destination.
   */
  private EntityCondition getIssueCondition(LinkDirection direction, List<Long> issueIds) {
    if (direction.isAny()) {
      return new EntityExprList(Arrays.asList(
              new EntityExpr("source", EntityOperator.IN, issueIds),
              new EntityExpr("destination", EntityOperator.IN, issueIds)),
          EntityOperator.OR);
    } else if (direction.isOutward()) {
      return new EntityExpr("source", EntityOperator.IN, issueIds);
    } else {
      return new EntityExpr("destination", EntityOperator.IN, issueIds);
    }
  }

  // A query for both directions uses each id twice, so the batch is halved
  private int scaleBatchSize(int batchSize, LinkDirection direction) {
    return direction.isAny() ? batchSize / 2 : batchSize;
  }

  /**
   * Rows with a missing end are skipped. For link 10->20 with ANY: parents {10, 20} send (10, 20)
   * then (20, 10), while parents {10} send only (10, 20).
   */
  private void processLink(LongSet parents, GenericValue link, LinkDirection direction,
                           Function<GenericValue, Long> linkTypeId,
                           Function<GenericValue, Long> linkId,
                           LinkConsumer consumer) {
    Long source = link.getLong("source");
    Long destination = link.getLong("destination");
    if (source == null || destination == null) {
      return;
    }
    if (direction.includesOutward() && parents.contains(source)) {
      consumer.accept(source, destination, linkTypeId.apply(link), linkId.apply(link));
    }
    if (direction.includesInward() && parents.contains(destination)) {
      consumer.accept(destination, source, linkTypeId.apply(link), linkId.apply(link));
    }
  }
}
