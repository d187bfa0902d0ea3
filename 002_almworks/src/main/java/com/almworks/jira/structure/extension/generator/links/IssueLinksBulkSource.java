package com.almworks.jira.structure.extension.generator.links;

import com.almworks.integers.LongSizedIterable;
import com.almworks.structure.commons.issuelink.LinkDirection;

/**
 * Allows retrieval of issue links given a bulk of start issue ids.
 */
public interface IssueLinksBulkSource {
  /**
   * Each link is reported to the consumer as (start, dest), where start is one of the given issue
   * ids, whatever the stored link direction.
   */
  void findLinks(LongSizedIterable issueIds, long linkTypeId, LinkDirection direction, boolean orderBySequence, LinkConsumer consumer);

  int adviseBulkThreshold();

  @FunctionalInterface
  interface LinkConsumer {
    void accept(long start, long dest);
  }
}
