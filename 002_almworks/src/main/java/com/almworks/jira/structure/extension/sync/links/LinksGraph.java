/*
 * Stores parent-child issue links as a directed graph indexed both ways. One map goes from each
 * child to the links naming its parents, the other from each parent to the links naming its
 * children, and the same Link object is placed in both lists. The mutators update both maps so
 * they mirror each other, and a key is dropped once its list empties; assertInvariants checks this
 * along with the absence of duplicates. Child lists are sorted lazily on the first getChildren
 * call after a change, and a set of parent ids records which lists are currently sorted. findRoots
 * walks parent links upward and child links downward to pick the top issues.
 */
package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongObjIterable;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongTreeSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.util.DelegatingSingleElementLinkedList;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Directed graph between parent and child issues with links
 */
public class LinksGraph {
  private static final List<Link> NO_LINKS = Collections.emptyList();

  /**
   * A comparator to order children for the same parent by the link id.
   */
  private static final Comparator<Link> LINK_ID_COMPARATOR = new LinkIdComparator();

  private final LongObjHppcOpenHashMap<List<Link>> /* child issue -> set of linked parents */ myParentLinks =
    new LongObjHppcOpenHashMap<>();

  private final LongObjHppcOpenHashMap<List<Link>> /* parent issue -> set of linked children */ myChildLinks =
    new LongObjHppcOpenHashMap<>();
  /**
   * Parents whose child list is known to be in comparator order. Inserting into a parent's list
   * removes the parent from here, so getChildren sorts again.
   */
  private final LongOpenHashSet /* of parent issue ids */ myChildLinksSorted = new LongOpenHashSet();

  public LinksGraph() {
  }

  /**
   * Copies link references into fresh lists of this graph. The sorted set starts empty, so the
   * first getChildren on each copied parent sorts its list again.
   */
  public LinksGraph(LinksGraph graph) {
    for (LongObjIterator<List<Link>> e : graph.myParentLinks)
      for (Link link : e.right())
        add(myParentLinks, e.left(), link);
    for (LongObjIterator<List<Link>> e : graph.myChildLinks)
      for (Link link : e.right())
        add(myChildLinks, e.left(), link);
  }

  @NotNull
  public List<Link> getParentLinks(long issue) {
    return StructureUtil.nnv(myParentLinks.get(issue), NO_LINKS);
  }

  @NotNull
  public List<Link> getChildLinks(long issue) {
    return StructureUtil.nnv(myChildLinks.get(issue), NO_LINKS);
  }

  public void getParents(long issue, LongArray parents) {
    // Only child lists are ever sorted, so parents come back in the order their links were added.
    getOtherSide(myParentLinks.get(issue), /* other side is parent */ false, parents);
  }

  public void getChildren(long issue, LongArray children) {
    List<Link> links = myChildLinks.get(issue);
    // Sorts the stored list in place with LINK_ID_COMPARATOR once per change, so repeated calls
    // for the same parent don't sort again.
    if(links != null && !myChildLinksSorted.contains(issue)) {
      Collections.sort(links, LINK_ID_COMPARATOR);
      myChildLinksSorted.add(issue);
    }
    getOtherSide(links, true, children);
  }

  private static void getOtherSide(List<Link> links, boolean resultIsChild, LongArray result) {
    // The output array is cleared first, so one array can be reused across calls; an issue with no
    // links yields an empty result.
    result.clear();
    if(links == null)
      return;
    result.ensureCapacity(links.size());
    for (Link link : links)
      result.add(resultIsChild ? link.child : link.parent);
  }

  public LongSet getAllParents() {
    return myChildLinks.keySet();
  }

  public LongSet getAllChildren() {
    return myParentLinks.keySet();
  }

  public boolean contains(long issue) {
    return myChildLinks.containsKey(issue) || myParentLinks.containsKey(issue);
  }

  public void add(Link link) {
    add(myChildLinks, link.parent, link);
    // The new link may break the parent's sorted order. Unlike addLinkIfAbsent, this adds without
    // looking for an equal link, so adding one twice leaves duplicates that assertInvariants
    // rejects.
    myChildLinksSorted.remove(link.parent);
    add(myParentLinks, link.child, link);
  }

  public void addLinkIfAbsent(Link link) {
    // Duplicates are detected with List.contains, that is Link.equals, on the parent's list only;
    // if the link is already there, neither map changes.
    if(addChildLinkIfAbsent(link))
      add(myParentLinks, link.child, link);
  }

  public void remove(Link link) {
    remove(link.parent, link.child);
  }

  /**
   * @return removed link or null if not found
   */
  public Link remove(long parent, long child) {
    Link fromChildren = remove(myChildLinks, parent, child, true);
    Link fromParents = remove(myParentLinks, child, parent, false);
    // Both maps hold the same Link object, so the first match by child in the parent's list and by
    // parent in the child's list must be identical.
    assert fromChildren == fromParents;
    return fromChildren;
  }

  private static void add(LongObjHppcOpenHashMap<List<Link>> linksMap, long issue, Link link) {
    if(linksMap.containsKey(issue)) {
      linksMap.lget().add(link);
    } else {
      linksMap.put(issue, new DelegatingSingleElementLinkedList<Link>(link));
    }
  }

  private boolean addChildLinkIfAbsent(Link link) {
    long parent = link.parent;
    if(myChildLinks.containsKey(parent)) {
      List<Link> links = myChildLinks.lget();
      if(links.contains(link))
        return false;
      links.add(link);
      myChildLinksSorted.remove(parent);
    } else {
      myChildLinks.put(parent, new DelegatingSingleElementLinkedList<Link>(link));
      // A one-element list is trivially sorted, so the parent is marked sorted right away.
      myChildLinksSorted.add(parent);
    }
    return true;
  }

  private static Link remove(LongObjHppcOpenHashMap<List<Link>> linksMap, long key, long value, boolean valueIsChild) {
    List<Link> links = linksMap.get(key);
    if (links != null) {
      Iterator<Link> i = links.iterator();
      while (i.hasNext()) {
        Link link = i.next();
        // Only the first link matching the other end is removed, even if several link the same
        // pair.
        if((valueIsChild ? link.child : link.parent) == value) {
          i.remove();
          // The key is dropped with its last link, keeping the rule that no key maps to an empty
          // list.
          if(links.isEmpty())
            linksMap.remove(key);
          return link;
        }
      }
    }
    return null;
  }

  public void filter(ScopeIssues scopeIssues) {
    // Each map is pruned from its own side. In the child-to-parents map, a child outside scope
    // children loses all its links, and a link whose parent is outside scope parents is dropped;
    // the parent map is pruned the mirror way. Either way a link survives only if its parent is in
    // scope parents and its child in scope children, so both maps keep the same links.
    filterLinksMap(myParentLinks, scopeIssues.children, scopeIssues.parents, /*value is child*/ false);
    filterLinksMap(myChildLinks, scopeIssues.parents, scopeIssues.children, /*value is child*/ true);
  }

  private static void filterLinksMap(LongObjHppcOpenHashMap<List<Link>> linksMap, LongSet scopeKeys, LongSet scopeValues, boolean valueIsChild) {
    // Emptied keys are collected and removed after the loop, so the map isn't changed while it is
    // being iterated.
    LongArray toRemove = new LongArray();
    for (Iterator<LongObjIterator<List<Link>>> mapIt = linksMap.iterator(); mapIt.hasNext();) {
      LongObjIterator<List<Link>> mapEntry = mapIt.next();
      List<Link> links = mapEntry.right();
      if(!scopeKeys.contains(mapEntry.left())) {
        links.clear();
      } else {
        Iterator<Link> linkIt = links.iterator();
        while (linkIt.hasNext()) {
          Link link = linkIt.next();
          long value = valueIsChild ? link.child : link.parent;
          if(!scopeValues.contains(value))
            linkIt.remove();
        }
      }
      if(links.isEmpty())
        toRemove.add(mapEntry.left());
    }
    linksMap.removeAll(toRemove);
  }

  public void clear() {
    myParentLinks.clear();
    myChildLinks.clear();
    myChildLinksSorted.clear();
  }

  /**
   * @return sorted array of root issues found by walking up parent links from the start set issues
   */
  public LongArray findRoots(LongIterable startSet) {
    LongTreeSet roots = new LongTreeSet();
    WritableLongSet visited = new LongOpenHashSet();
    // Issues on the current recursion path. A parent found here closes a cycle and is ignored,
    // which is how cycles end the upward walk.
    WritableLongSet beingVisited = new LongChainHashSet();
    LongArray dfsStack = new LongArray();
    for (LongIterator s : LongCollections.toSorted(false, startSet)) {
      if(!visited.contains(s.value())) {
        findRootCandidates(s.value(), visited, beingVisited, dfsStack, roots);
      }
    }
    return roots.toArray();
  }

  /**
   * An issue is a root when each of its parents is on the current path, so it has none or only
   * ones in a cycle with it. A visited parent, or one explored first, means an issue above already
   * covers it. Example: with A parent of B and B parent of A, starting at A, the call recurses
   * into B and finds A on the path. B becomes the root, and the descent from B marks A visited;
   * back in A the flag is false, so only B is returned. Recursion depth grows with the length of
   * the upward chain.
   */
  private void findRootCandidates(long issue, WritableLongSet visited, WritableLongSet beingVisited, LongArray dfsStack, WritableLongSet roots) {
    boolean root = true;
    beingVisited.add(issue);
    for (Link link : getParentLinks(issue)) {
      long parent = link.parent;
      if(visited.contains(parent)) {
        root = false;
      } else if(!beingVisited.contains(parent)) {
        root = false; // has an unexplored parent, explore it first
        findRootCandidates(parent, visited, beingVisited, dfsStack, roots);
      }
    }
    beingVisited.remove(issue);
    visited.add(issue);
    if(root) {
      roots.add(issue);
      // Marks everything reachable below a root as visited, so later start issues under it are
      // neither walked again nor taken as roots.
      LongOpenHashSet visitedDescendants = new LongOpenHashSet();
      visitReachableDescendants(issue, visitedDescendants, dfsStack);
      visited.addAll(visitedDescendants);
    }
  }

  /**
   * Iterative depth-first walk on a caller-provided stack that is cleared first. A child may be
   * pushed more than once before it is visited, which only repeats an add to the set.
   */
  private void visitReachableDescendants(long s, WritableLongSet visited, LongArray dfsStack) {
    dfsStack.clear();
    dfsStack.add(s);
    while (!dfsStack.isEmpty()) {
      long i = dfsStack.removeLast();
      visited.add(i);
      for (Link link : getChildLinks(i)) {
        long child = link.child;
        if(!visited.contains(child)) {
          dfsStack.add(child);
        }
      }
    }
  }

  public boolean isEmpty() {
    return myParentLinks.isEmpty() && myChildLinks.isEmpty();
  }

  /**
   * Returns true so it can be written as assert assertInvariants(); the checks inside are assert
   * statements that run only with assertions enabled.
   */
  public boolean assertInvariants() {
    return assertInvariants(myChildLinks, "children") && assertInvariants(myParentLinks, "parents");
  }

  private boolean assertInvariants(LongObjIterable<List<Link>> map, String name) {
    for (LongObjIterator<List<Link>> e : map) {
      List<Link> links = e.right();
      assert !links.isEmpty() : name + " isolated " + e + " " + LinksGraph.this;
      assert ImmutableSet.copyOf(links).size() == links.size() : name + " duplicates " + e + " " + LinksGraph.this;
    }
    return true;
  }

  @Override
  public String toString() {
    if(myParentLinks.isEmpty())
      return "<empty>";
    StringBuilder sb = new StringBuilder();
    appendLinkMap(myChildLinks, true, sb.append("\nchildren:"));
    appendLinkMap(myParentLinks, false, sb.append("\nparents:"));
    return sb.toString();
  }

  private static StringBuilder appendLinkMap(LongObjMap<List<Link>> map, boolean otherIsChild, StringBuilder sb) {
    long max = 0;
    for (LongIterator kIt : map.keySet())
      if(kIt.value() > max)
        max = kIt.value();
    String fmt = "\n  %" + Util.nDigits(map.size()) + "s: ";
    for (LongObjIterator<List<Link>> linksIt : map) {
      sb.append(String.format(fmt, linksIt.left()));
      Iterator<String> sep = Util.COMMA_SEPARATOR.iterator();
      for (Link link : linksIt.right()) {
        sb.append(sep.next()).append(otherIsChild ? link.child : link.parent);
      }
    }
    return sb;
  }
}
