/*
 * Turns a collector's links into a forest in which each child has at most one parent. validate
 * first keeps, for each child, the fittest of its links by the comparator and marks the rest
 * invalid. It then walks parent chains and, for each cycle found, drops the least fit link.
 * Finally it removes invalid links from the collector's own multimaps. The getters are meaningful
 * only after validate. getValidLinks maps a child issue to its single kept link, and getParentMap
 * turns that into child-to-parent issue ids.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.jira.structure.util.La;
import com.atlassian.jira.util.collect.MultiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LinkValidator {
  private final MultiMap<Long, LinkBean, List<LinkBean>> mySourceMap;
  private final MultiMap<Long, LinkBean, List<LinkBean>> myTargetMap;
  private final Comparator<LinkBean> myFitness;
  /**
   * When true, a link's source is the child and its destination the parent; when false, the
   * reverse.
   */
  private final boolean myChildDirectionInward;

  private final Set<LinkBean> myInvalidLinks = new HashSet<LinkBean>();
  /**
   * Keyed by child issue; each entry is the one link to that child's parent.
   */
  private final Map<Long, LinkBean> myValidLinks = new HashMap<Long, LinkBean>();


  public LinkValidator(LinkCollector lc, boolean childDirectionInward, Comparator<LinkBean> fitness) {
    mySourceMap = lc.getSourceMap();
    myTargetMap = lc.getTargetMap();
    myChildDirectionInward = childDirectionInward;
    myFitness = fitness;
  }


  public void validate() {
    eliminateMultipleParents();
    eliminateCycles();
    updateLinkMaps();
  }


  private void eliminateMultipleParents() {
    // Groups links by child issue, which is the source key when children point inward and the
    // destination key otherwise; Collections.max needs each list to be non-empty.
    MultiMap<Long, LinkBean, List<LinkBean>> linkMap = myChildDirectionInward ? mySourceMap : myTargetMap;
    for (Map.Entry<Long, List<LinkBean>> e : linkMap.entrySet()) {
      List<LinkBean> links = e.getValue();
      LinkBean bestLink = Collections.max(links, myFitness);
      for (LinkBean l : links) {
        if (l != bestLink)
          myInvalidLinks.add(l);
        else
          myValidLinks.put(e.getKey(), bestLink);
      }
    }
  }


  private void eliminateCycles() {
    List<LinkBean> path = new ArrayList<LinkBean>();
    Set<LinkBean> todo = new HashSet<LinkBean>(myValidLinks.values());
    while (!todo.isEmpty()) {
      assert path.isEmpty();
      Iterator<LinkBean> ii = todo.iterator();
      LinkBean nextLink = ii.next();
      ii.remove();
      LinkBean link = verifyRelationship(nextLink, path, todo);
      if (link != null) {
        myInvalidLinks.add(link);
        // Removing the child's entry cuts the cycle at that link, so later walks stop there.
        myValidLinks.remove(getChild(link));
      }
    }
  }


  /**
   * Follows parent links upward, keeping the chain in path; returns the least fit link if the
   * chain loops back into itself, or null once it reaches a root or an already checked link.
   */
  private LinkBean verifyRelationship(LinkBean link, List<LinkBean> path, Set<LinkBean> todo) {
    path.add(link);
    try {
      Long parent = getParent(link);
      LinkBean nextLink = myValidLinks.get(parent);
      if (nextLink == null)
        return null;
      // A parent link already in path closes a cycle made of the links from that position to the
      // end of path.
      int index = path.indexOf(nextLink);
      if (index >= 0) {
        List<LinkBean> cycle = path.subList(index, path.size());
        return Collections.min(cycle, myFitness);
      } else if (!todo.remove(nextLink)) {
        // already verified and didn't introduce cycle
        return null;
      } else {
        return verifyRelationship(nextLink, path, todo);
      }
    } finally {
      // Pops on every return, so path is empty again after each top-level call, as the assertion
      // in eliminateCycles expects.
      path.remove(path.size() - 1);
    }
  }


  private long getParent(LinkBean link) {
    return myChildDirectionInward ? link.getDestination() : link.getSource();
  }

  private long getChild(LinkBean link) {
    return myChildDirectionInward ? link.getSource() : link.getDestination();
  }


  private void updateLinkMaps() {
    // Rewrites the collector's maps so that only links not marked invalid remain.
    LinksSynchronizer.filterLinkMaps(mySourceMap, myTargetMap, La.inCollection(myInvalidLinks).not());
  }


  public Map<Long, LinkBean> getValidLinks() {
    return myValidLinks;
  }


  public Map<Long, Long> getParentMap() {
    Map<Long, Long> result = new HashMap<>();
    for (Map.Entry<Long, LinkBean> e : myValidLinks.entrySet()) {
      result.put(e.getKey(), getParent(e.getValue()));
    }
    return result;
  }


  public Set<LinkBean> getInvalidLinks() {
    return myInvalidLinks;
  }


  /**
   * Ranks links by their ID value.
   */
  public static final Comparator<LinkBean> AGE_FITNESS = La.comparator(LinkBean.ID);
}
