package com.almworks.jira.structure.extension.sync.links;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.integers.LongLongIterator;
import com.almworks.integers.LongOpenHashSet;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Which links the links synchronizer takes, from the issues of the structure and the changed issues. */
class LinkCollectionTest {
  // 4 -> 1 -> 2 -> 3 (parent -> child); the structure holds 1 and 2
  private static LinksGraph hostLinks() {
    LinksGraph g = new LinksGraph();
    g.add(new Link(4, 1));
    g.add(new Link(1, 2));
    g.add(new Link(2, 3));
    return g;
  }

  private static Set<String> links(LinksGraph g) {
    Set<String> r = new TreeSet<>();
    // Only issues 1 to 4 are scanned, which covers every link of hostLinks.
    for (long issue = 1; issue <= 4; issue++) {
      for (Link l : g.getChildLinks(issue)) r.add(l.parent + "->" + l.child);
    }
    return r;
  }

  @Test
  void expandsToChildrenOnlyWhenAsked() {
    LinksSyncParams params = new LinksSyncParams();
    params.setLinkTypeId(10);
    params.setExpandChild(true);
    LongOpenHashSet structure = LongOpenHashSet.createFrom(1, 2);
    // Expanding children adds 2->3, from structure issue 2 to issue 3 outside it, but not the
    // parent link 4->1.
    assertEquals(new TreeSet<>(java.util.Arrays.asList("1->2", "2->3")),
      links(new LinkCollector.Expand(params, structure, structure).collect(hostLinks())));

    // With no expansion, only the link between two structure issues is taken.
    params.setExpandChild(false);
    assertEquals(new TreeSet<>(java.util.Collections.singletonList("1->2")),
      links(new LinkCollector.Expand(params, structure, structure).collect(hostLinks())));

    // expandChild is still false from the step above, so 2->3 is gone and only the parent link
    // 4->1 is added.
    params.setExpandParent(true);
    assertEquals(new TreeSet<>(java.util.Arrays.asList("1->2", "4->1")),
      links(new LinkCollector.Expand(params, structure, structure).collect(hostLinks())));
  }

  @Test
  void autosyncWithAllLinksFollowsEveryLinkFromTheChangedIssues() {
    // Starting from changed issue 3, the chain is followed through 2 and 1 up to 4, so every host
    // link is taken.
    LinksGraph g = new LinkCollector.AutosyncAll(10, false, LongOpenHashSet.createFrom(3)).collect(hostLinks());
    assertEquals(new TreeSet<>(java.util.Arrays.asList("1->2", "2->3", "4->1")), links(g));
  }

  @Test
  void linkSetKeepsParentChildPairs() {
    LinkSet set = new LinkSet();
    // A pair is ordered parent then child: add(70000, 3) and Link(3, 70000) are two different
    // pairs.
    set.add(70000, 3);
    set.add(new Link(3, 70000));
    assertTrue(set.containsPair(LinkSet.pair(70000, 3)));
    assertFalse(set.containsPair(LinkSet.pair(3, 3)));
    Set<String> pairs = new TreeSet<>();
    for (LongLongIterator it : set) pairs.add(it.left() + "->" + it.right());
    assertEquals(new TreeSet<>(java.util.Arrays.asList("3->70000", "70000->3")), pairs);
    // Removes only 3->70000; 70000->3 stays.
    set.remove(3, 70000);
    assertEquals(1, set.asPairs().size());
  }
}
