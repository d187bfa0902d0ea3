package com.almworks.jira.structure.extension.sync.agile;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.util.LongListHashIndex;

/**
 * Supplies the managed issue list and the position index used as the target rank order.
 */
interface AgileIssuesProvider {

  /**
   * @return position index of all managed issues
   */
  LongListHashIndex getAgilePositionMap();

  /**
   * @return list of all managed issues
   */
  LongList getAgileIssues();

  /**
   * Clears issue caches.
   */
  void clearIssueCaches();
}
