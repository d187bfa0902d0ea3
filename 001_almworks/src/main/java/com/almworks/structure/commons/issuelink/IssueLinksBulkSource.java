package com.almworks.structure.commons.issuelink;

import com.almworks.integers.LongSizedIterable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IssueLinksBulkSource {
  /**
   * Enumerates links of a given type adjacent to the list of given issue ids.
   *
   * @param issueIds   list of issue ids to search
   * @param linkTypeId requested link type id, or null for any link type
   * @param direction  either 'outward', 'inward' or 'any' orientation of the link with respect to the issue
   * @param ordering   ordering of results in each callback
   * @param provideLinkTypeId should {@code linkTypeId} argument be supplied during callback
   * @param provideLinkId should {@code linkId} argument be supplied during callback
   * @param consumer   callback to call for each found link
   */
  void findLinks(@NotNull LongSizedIterable issueIds, @Nullable Long linkTypeId,
                 @NotNull LinkDirection direction, @NotNull LinkOrdering ordering,
                 boolean provideLinkTypeId, boolean provideLinkId,
                 @NotNull LinkConsumer consumer);

  int adviseBulkThreshold();

  /**
   * UNORDERED leaves the order of results up to the source.
   */
  enum LinkOrdering {
    SEQUENCE,
    ID,
    UNORDERED
  }

  @FunctionalInterface
  interface LinkConsumer {
    /**
     * issueId is the queried issue and linkedIssueId is the other end. linkType and linkId may be
     * null when they were not requested.
     */
    void accept(long issueId, long linkedIssueId, @Nullable Long linkType, @Nullable Long linkId);
  }
}
