/*
 * Finds issue links of one link type for a batch of start issues by querying the IssueLink entity
 * through the OfBiz delegator. findLinks turns the ids into a list and splits it into slices. For
 * each slice it runs one query whose IN conditions follow the direction, then passes each row to
 * processLink. processLink reports a (start, dest) pair only when the start end belongs to the
 * current slice. The slice size and the threshold returned by adviseBulkThreshold both come from
 * dark-feature settings; the threshold defaults to 1.
 */
package com.almworks.jira.structure.extension.generator.links;

import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.structure.commons.issuelink.LinkDirection;
import com.atlassian.jira.entity.Select;
import com.atlassian.jira.entity.SelectQuery;
import com.atlassian.jira.ofbiz.DefaultOfBizDelegator;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityExprList;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

public class OfBizBasedLinkSource implements IssueLinksBulkSource {
  private final OfBizDelegator myDelegator;

  private final int myBulkPreloadThreshold = DarkFeatures
    .getInteger("structure.feature.links.ofbizBatchingThreshold", 1);

  /**
   * Caps how many ids go into one IN clause; it defaults to the delegator's own query batch size.
   */
  private final int myBatchParamsLimit = DarkFeatures
    .getInteger("structure.feature.links.ofbizBatchSize", DefaultOfBizDelegator.getQueryBatchSize());

  public OfBizBasedLinkSource(OfBizDelegator delegator) {
    myDelegator = delegator;
  }

  @Override
  public void findLinks(LongSizedIterable issueIds, long linkTypeId, LinkDirection direction,
    boolean orderBySequence, LinkConsumer consumer)
  {
    // An "any" query puts the slice into two IN clauses, so the slice is halved to keep the
    // parameter count within the limit: with a limit of 1000, each slice holds 500 ids and the
    // query carries 1000 parameters.
    for (List<Long> issueSlice : Lists.partition(toList(issueIds), scaleBatchSize(myBatchParamsLimit, direction))) {
      // Copied into a hash set so that processLink can test slice membership for every returned
      // row without scanning the list.
      LongOpenHashSet sliceIds = new LongOpenHashSet();
      issueSlice.forEach(id -> sliceIds.add(id));
      // Rows come back ordered by sequence or by id, so the consumer sees a stable order within a
      // slice; across slices, the order follows the slice order.
      SelectQuery.ExecutionContext<GenericValue> result = Select.columns("source", "destination").from("IssueLink")
        .whereCondition(getIssueCondition(direction, issueSlice))
        .andEqual("linktype", linkTypeId)
        .orderBy(orderBySequence ? "sequence" : "id")
        .runWith(myDelegator);
      result.forEach(link -> processLink(sliceIds, link, direction, consumer));
    }
  }

  @Override
  public int adviseBulkThreshold() {
    return myBulkPreloadThreshold;
  }

  private static List<Long> toList(LongSizedIterable iterable) {
    if (iterable instanceof LongList) {
      return ((LongList) iterable).toList();
    } else {
      List<Long> list = new ArrayList<>(iterable.size());
      iterable.forEach(it -> list.add(it.value()));
      return list;
    }
  }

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

  private int scaleBatchSize(int batchSize, LinkDirection direction) {
    return direction.isAny() ? batchSize / 2 : batchSize;
  }

  private void processLink(LongSet parents, GenericValue link, LinkDirection direction, LinkConsumer consumer) {
    Long source = link.getLong("source");
    Long destination = link.getLong("destination");
    // A row with either end missing cannot form a pair, so it is dropped without notifying the
    // consumer.
    if (source == null || destination == null) {
      return;
    }
    // The query matched only on the slice, and the membership check against the slice ids also
    // keeps out the other end of an "any" match, which is reported by its own slice if requested.
    if (direction.includesOutward() && parents.contains(source)) {
      consumer.accept(source, destination);
    }

    // For inward links the arguments are swapped, so the consumer's first argument is always the
    // slice issue. With "any", a link whose two ends are both in the slice is reported twice, once
    // from each end.
    if (direction.includesInward() && parents.contains(destination)) {
      consumer.accept(destination, source);
    }
  }
}
