package com.almworks.jira.structure.api.cache.subtask;

import com.almworks.integers.LongCollector;
import com.almworks.integers.LongIterable;
import com.atlassian.annotations.Internal;

/**
 * Internal contract, not meant for implementation or use outside the plugin; ids are passed as
 * primitive longs through the integers collections to avoid boxing.
 */
@Internal
public interface SubTaskIssueCache {
  /**
   * For the given issue ids, return all subtask issue ids.
   *
   * @param ids issue ids to fetch subtasks for (arbitrary ordering)
   * @param out collector to accept subtask ids
   */
  void collectSubTaskIssues(LongIterable ids, LongCollector out);
}
