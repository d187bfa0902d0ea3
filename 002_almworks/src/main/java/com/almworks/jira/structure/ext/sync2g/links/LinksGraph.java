/*
 * An in-memory directed graph of parent-child links between issues identified by long IDs, kept in
 * two indexes: one keyed by child, holding the links to its parents, and one keyed by parent,
 * holding the links to its children. add and remove keep both indexes in step and drop a key once
 * its list is empty; assertInvariants checks that rule along with the absence of duplicates.
 * getChildren sorts a parent's child links by link ID lazily, tracking this with a set from which
 * a parent is removed whenever a link is appended to it. filter trims both indexes to a scope of
 * parents and children. findRoots walks parent links upward from start issues to find top-level
 * issues, with special handling for cycles.
 */
package com.almworks.jira.structure.ext.sync2g.links;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongChainHashSet;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongObjIterable;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongTreeSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.util.DelegatingSingleElementLinkedList;
import com.almworks.jira.structure.util.StructureUtil;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class LinksGraph {
  private final static List<Link> NO_LINKS = Collections.emptyList();
  private static final Comparator<Link> LINK_ID_COMPARATOR = new LinkIdComparator();

  /**
   * Keyed by child issue; each list holds the links in which that issue is the child.
   */
  private final LongObjHppcOpenHashMap<List<Link>> myParentLinks = new LongObjHppcOpenHashMap<List<Link>>();
  /**
   * Keyed by parent issue; each list holds the links in which that issue is the parent.
   */
  private final LongObjHppcOpenHashMap<List<Link>> myChildLinks = new LongObjHppcOpenHashMap<List<Link>>();

  // when an issue ID is in this set, children links of this issue must be sorted (by Link.id)
  private final LongOpenHashSet myChildLinksSorted = new LongOpenHashSet();

  public LinksGraph() {
  }

  /**
   * Each list is copied into a new ArrayList, so editing one graph's lists does not touch the
   * other's, while the Link objects themselves are shared. The sorted-marker set is not copied, so
   * getChildren sorts again on first access.
   */
  public LinksGraph(LinksGraph graph) {
    copyLinksMap(graph.myParentLinks, myParentLinks);
    copyLinksMap(graph.myChildLinks, myChildLinks);
  }

  private static void copyLinksMap(LongObjHppcOpenHashMap<List<Link>> from, LongObjHppcOpenHashMap<List<Link>> to) {
    for (LongObjIterator<List<Link>> it : from) {
      to.put(it.left(), new ArrayList<Link>(it.right()));
    }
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
    // Parents come in stored list order with no sorting, unlike getChildren.
    getOtherSide(myParentLinks.get(issue), false, parents);
  }

  public void getChildren(long issue, LongArray children) {
    List<Link> links = myChildLinks.get(issue);
    // The stored list is sorted in place on the first call after it changed. Later calls skip the
    // sort until add or addLinkIfAbsent appends another link to this parent.
    if (links != null && !myChildLinksSorted.contains(issue)) {
      Collections.sort(links, LINK_ID_COMPARATOR);
      myChildLinksSorted.add(issue);
    }
    getOtherSide(links, true, children);
  }

  private static void getOtherSide(List<Link> links, boolean resultIsChild, LongArray result) {
    // The result is always cleared first, so an issue with no links yields an empty array instead
    // of keeping earlier contents.
    result.clear();
    if (links == null)
      return;
    result.ensureCapacity(links.size());
    for (Link link : links) {
      result.add(resultIsChild ? link.child : link.parent);
    }
  }

  public LongSet getAllParents() {
    // Every link registers its parent as a key of the child-link map, so those keys are exactly
    // the issues that have children; getAllChildren mirrors this with the parent-link map.
    return myChildLinks.keySet();
  }

  public LongSet getAllChildren() {
    return myParentLinks.keySet();
  }

  public boolean contains(long issue) {
    return myChildLinks.containsKey(issue) || myParentLinks.containsKey(issue);
  }

  /**
   * No check is made for an equal link already present, and assertInvariants treats duplicates as
   * an error; addLinkIfAbsent is the checked path.
   */
  public void add(Link link) {
    add(myChildLinks, link.parent, link);
    // The appended link may be out of ID order, so the parent loses its sorted mark.
    myChildLinksSorted.remove(link.parent);
    add(myParentLinks, link.child, link);
  }

  public void addLinkIfAbsent(Link link) {
    // The duplicate check is made only on the parent side; when it finds an equal link, the child
    // side is left unchanged on the basis that both indexes hold the same links.
    if (addChildLinkIfAbsent(link))
      add(myParentLinks, link.child, link);
  }

  public void remove(Link link) {
    remove(link.parent, link.child);
  }

  public Link remove(long parent, long child) {
    Link link = remove(myChildLinks, parent, child, true);
    // Each side removes the first link that matches the opposite issue, and the assertion expects
    // both to be the same object. The method returns null when no link joins the two issues.
    Link link2 = remove(myParentLinks, child, parent, false);
    assert link == link2;
    return link;
  }

  private static void add(LongObjHppcOpenHashMap<List<Link>> linksMap, long issue, Link link) {
    // lget returns the value located by the containsKey call just before it, which saves a second
    // hash lookup; the two calls must stay adjacent.
    if (linksMap.containsKey(issue)) {
      linksMap.lget().add(link);
    } else {
      linksMap.put(issue, new DelegatingSingleElementLinkedList<Link>(link));
    }
  }

  private boolean addChildLinkIfAbsent(Link link) {
    long parent = link.parent;
    if (myChildLinks.containsKey(parent)) {
      List<Link> links = myChildLinks.lget();
      if (links.contains(link))
        return false;
      links.add(link);
      myChildLinksSorted.remove(parent);
    } else {
      myChildLinks.put(parent, new DelegatingSingleElementLinkedList<Link>(link));
      // A one-element list is already in order, so the parent is marked sorted straight away.
      myChildLinksSorted.add(parent);
    }
    return true;
  }

  private static Link remove(LongObjHppcOpenHashMap<List<Link>> linksMap, long key, long value, boolean valueIsChild) {
    List<Link> links = linksMap.get(key);
    if (links != null) {
      for (Iterator<Link> i = links.iterator(); i.hasNext(); ) {
        Link link = i.next();
        if ((valueIsChild ? link.child : link.parent) == value) {
          i.remove();
          if (links.isEmpty())
            linksMap.remove(key);
          return link;
        }
      }
    }
    return null;
  }

  public void filter(ScopeIssues scopeIssues) {
    // A link survives only if its child is in scopeIssues.children and its parent is in
    // scopeIssues.parents. The two passes apply this test from each side, so both indexes end up
    // holding the same links.
    filterLinksMap(myParentLinks, scopeIssues.children, scopeIssues.parents, false);
    filterLinksMap(myChildLinks, scopeIssues.parents, scopeIssues.children, true);
  }

  private static void filterLinksMap(LongObjHppcOpenHashMap<List<Link>> linksMap, LongSet scopeKeys,
    LongSet scopeValues, boolean valueIsChild)
  {
    // Keys of emptied lists are collected and removed after the loop, so the map is not changed
    // while it is being iterated.
    LongArray toRemove = new LongArray();
    for (LongObjIterator<List<Link>> mapIt : linksMap) {
      List<Link> links = mapIt.right();
      if (!scopeKeys.contains(mapIt.left())) {
        links.clear();
      } else {
        for (Iterator<Link> linkIt = links.iterator(); linkIt.hasNext();) {
          Link link = linkIt.next();
          long value = valueIsChild ? link.child : link.parent;
          if (!scopeValues.contains(value))
            linkIt.remove();
        }
      }
      if (links.isEmpty())
        toRemove.add(mapIt.left());
    }
    linksMap.removeAll(toRemove);
  }

  public void clear() {
    myParentLinks.clear();
    myChildLinks.clear();
  }

  /**
   * @param startSet - issues whose root issues are to be found
   */
  public LongArray findRoots(LongIterable startSet) {
    // The tree set keeps roots ordered, so the returned array is ascending.
    LongTreeSet roots = new LongTreeSet();
    WritableLongSet visited = new LongOpenHashSet();
    // beingVisited holds the issues on the current recursion path; visited holds issues already
    // decided, plus everything reachable below a root that has been found.
    WritableLongSet beingVisited = new LongChainHashSet();
    LongArray dfsStack = new LongArray();
    // go through start issues in sorted order
    for (LongListIterator iterator = LongCollections.toSorted(false, startSet).iterator(); iterator.hasNext();) {
      LongIterator s = iterator.next();
      // Start issues already covered by an earlier walk or root are skipped.
      if (!visited.contains(s.value()))
        findRootCandidates(s.value(), visited, beingVisited, dfsStack, roots);
    }
    return roots.toArray();
  }

  /**
   * Worked cycle: A is parent of B and B is parent of A, with start set {A}. A goes on the path,
   * and its parent B is new, so recursion reaches B. B's only parent, A, is on the path, so B
   * stays a root, and A and B are marked visited as its descendants. A is then not a root, and the
   * result is {B}.
   */
  private void findRootCandidates(long issue, WritableLongSet visited, WritableLongSet beingVisited, LongArray dfsStack, WritableLongSet roots) {
    // this node is a root, if all its parents are on the current path
    boolean root = true;

    // first, find all candidates behind each parent
    beingVisited.add(issue);
    for (Link link : getParentLinks(issue)) {
      long parent = link.parent;
      if (visited.contains(parent)) {
        // one of parents is visited => this node is not a root candidate!
        root = false;
      } else if (!beingVisited.contains(parent)) {
        // parent is not yet visited and not on the current path => this node is not a root; visit the parent recursively
        root = false;
        findRootCandidates(parent, visited, beingVisited, dfsStack, roots);
      }
    }
    beingVisited.remove(issue);

    // An issue is marked visited only after all of its parents have been explored.
    visited.add(issue);

    // Worked chain: A is parent of B and B is parent of C, with start set {C}. C recurses to B,
    // and B recurses to A. A has no parents, so A is the root and A, B and C become visited.
    // Neither B nor C is added, and the result is {A}.
    if (root) {
      roots.add(issue);
      // now get rid of all nodes reachable from this root
      LongOpenHashSet visitedDescendants = new LongOpenHashSet();
      // Marking every descendant visited keeps them from being reported as further roots,
      // including issues that lie on a cycle through this root.
      visitReachableDescendants(issue, visitedDescendants, dfsStack);
      visited.addAll(visitedDescendants);
    }
  }

  private void visitReachableDescendants(long s, WritableLongSet visited, LongArray dfsStack) {
    // simple iterative DFS
    dfsStack.clear();
    dfsStack.add(s);
    while (!dfsStack.isEmpty()) {
      long i = dfsStack.removeLast();
      visited.add(i);
      for (Link link : getChildLinks(i)) {
        long child = link.child;
        if (!visited.contains(child)) {
          dfsStack.add(child);
        }
      }
    }
  }

  public boolean isEmpty() {
    return myParentLinks.isEmpty() && myChildLinks.isEmpty();
  }

  /**
   * Always returns true so the call can sit in an assert statement; the checks inside are asserts
   * too, so they only run with assertions enabled.
   */
  public boolean assertInvariants() {
    return assertInvariants(myChildLinks, "children") && assertInvariants(myParentLinks, "parents");
  }

  private boolean assertInvariants(LongObjIterable<List<Link>> map, String name) {
    for (LongObjIterator<List<Link>> e : map) {
      List<Link> links = e.right();
      assert !links.isEmpty() : name + " isolated " + e + " " + this;
      // ImmutableSet drops equal elements, so a smaller size means the list holds duplicates.
      assert ImmutableSet.copyOf(links).size() == links.size() : name + " duplicates " + e + " " + this;
    }
    return true;
  }

  @Override
  public String toString() {
    // Emptiness is judged by the parent-link map alone; since each link is stored in both maps,
    // they become empty together.
    if (myParentLinks.isEmpty())
      return "<empty>";
    StringBuilder sb = new StringBuilder();
    appendLinkMap(myChildLinks, true, sb.append("\nchildren:"));
    appendLinkMap(myParentLinks, false, sb.append("\nparents:"));
    return sb.toString();
  }

  private static StringBuilder appendLinkMap(LongObjMap<List<Link>> map, boolean otherIsChild, StringBuilder sb) {
    long max = 0;
    for (LongIterator kIt : map.keySet())
      if (kIt.value() > max)
        max = kIt.value();
    // The width of the key column comes from Util.nDigits applied to the number of entries in the
    // map.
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
