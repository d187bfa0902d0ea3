/*
 * Builds a forest from collected links, using a map from each parent to its child links and a
 * child-to-parent map from LinkValidator. While parents remain, it takes any of them, climbs the
 * parent map to its top ancestor and emits that whole subtree depth-first. Removing each expanded
 * parent from the map makes the loop end. Children are ordered by LINK_ID_COMPARATOR.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.IntArray;
import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.services.ArrayForest;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ForestBuilder {
  private final Map<Long, List<LinkBean>> myChildMap;
  private final Map<Long, Long> myParentMap;
  private final boolean myChildDirectionInward;

  public ForestBuilder(LinkCollector linkCollector, LinkValidator linkValidator, boolean childDirectionInward) {
    myParentMap = linkValidator.getParentMap();
    myChildDirectionInward = childDirectionInward;
    // Copied because buildSubtree removes entries; the lists inside are shared with the collector
    // and are sorted in place.
    myChildMap = new HashMap<Long, List<LinkBean>>(myChildDirectionInward
      ? linkCollector.getTargetMap() : linkCollector.getSourceMap());
  }



  public Forest buildForest() {
    final LongArray issues = new LongArray();
    final IntArray depths = new IntArray();
    while (!myChildMap.isEmpty()) {
      Long root = myChildMap.keySet().iterator().next();
      // Climbs to the topmost ancestor, so a subtree is never emitted starting from its middle;
      // this ends only if the parent map has no cycle.
      for (Long p = myParentMap.get(root); p != null; p = myParentMap.get(p)) {
        root = p;
      }
      buildSubtree(issues, depths, root, 0);
    }
    return new ArrayForest(issues, depths, true);
  }



  private void buildSubtree(LongArray issues, IntArray depths, long issue, int depth) {
    issues.add(issue);
    depths.add(depth);
    // Removing the entry makes each parent expand once; leaf issues have no entry and add only
    // themselves.
    List<LinkBean> links = myChildMap.remove(issue);
    if (links != null) {
      Collections.sort(links, LinksSynchronizer.LINK_ID_COMPARATOR);
      for (LinkBean link : links) {
        long child = myChildDirectionInward ? link.getSource() : link.getDestination();
        buildSubtree(issues, depths, child, depth + 1);
      }
    }
  }
}
