/*
 * Supplies agile issues and their position index, plus a way to drop cached issue data.
 */
package com.almworks.jira.structure.ext.sync2g.agile;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.LongListHashIndex;

interface AgileIssuesProvider {
  LongListHashIndex getAgilePositionMap();
  LongList getAgileIssues();

  void clearIssueCaches();
}
