package com.almworks.jira.structure.extension.sync.links;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the links of the synchronized link type as parent-child links: from the host's links, or again from a
 * links graph after it was filtered or changed. A link is read as parent -> child: the child is the link's source
 * when {@code childIsSource}, else its destination.
 */
abstract class LinkCollector {
  protected final long myLinkTypeId;
  protected final boolean myChildIsSource;

  LinkCollector(long linkTypeId, boolean childIsSource) {
    myLinkTypeId = linkTypeId;
    myChildIsSource = childIsSource;
  }

  /** Collects from the host's links. */
  LinksGraph collect(IssueLinkManager linkManager) {
    return collect(new HostLinks(linkManager));
  }

  /** Collects again over the links of the graph. */
  LinksGraph collect(LinksGraph graph) {
    return collect(new GraphLinks(graph));
  }

  protected abstract LinksGraph collect(LinkSource source);

  interface LinkSource {
    /** Links where the issue is the child. */
    List<Link> parentLinks(long issue);

    /** Links where the issue is the parent. */
    List<Link> childLinks(long issue);
  }

  private class HostLinks implements LinkSource {
    private final IssueLinkManager myLinkManager;

    HostLinks(IssueLinkManager linkManager) {
      myLinkManager = linkManager;
    }

    public List<Link> parentLinks(long issue) {
      return toLinks(myChildIsSource ? myLinkManager.getOutwardLinks(issue) : myLinkManager.getInwardLinks(issue));
    }

    public List<Link> childLinks(long issue) {
      return toLinks(myChildIsSource ? myLinkManager.getInwardLinks(issue) : myLinkManager.getOutwardLinks(issue));
    }

    private List<Link> toLinks(List<IssueLink> links) {
      List<Link> r = new ArrayList<>();
      if (links == null) return r;
      for (IssueLink link : links) {
        Link l = toLink(link);
        if (l != null) r.add(l);
      }
      return r;
    }
  }

  Link toLink(IssueLink link) {
    if (link == null || link.getLinkTypeId() == null || link.getLinkTypeId() != myLinkTypeId) return null;
    if (link.getSourceId() == null || link.getDestinationId() == null) return null;
    long source = link.getSourceId();
    long destination = link.getDestinationId();
    return myChildIsSource ? new Link(destination, source, link) : new Link(source, destination, link);
  }

  private static class GraphLinks implements LinkSource {
    private final LinksGraph myGraph;

    GraphLinks(LinksGraph graph) {
      myGraph = graph;
    }

    public List<Link> parentLinks(long issue) {
      return myGraph.getParentLinks(issue);
    }

    public List<Link> childLinks(long issue) {
      return myGraph.getChildLinks(issue);
    }
  }

  /** Follows links from the kernel issues; which links are taken is up to the subclass. */
  private abstract static class Expanding extends LinkCollector {
    private final LongSet myKernel;

    Expanding(long linkTypeId, boolean childIsSource, LongSet kernel) {
      super(linkTypeId, childIsSource);
      myKernel = kernel;
    }

    @Override
    protected LinksGraph collect(LinkSource source) {
      LinksGraph graph = new LinksGraph();
      LongOpenHashSet reached = new LongOpenHashSet();
      LongOpenHashSet todo = new LongOpenHashSet();
      start(reached);
      for (LongIterator it : myKernel) {
        reached.add(it.value());
        todo.add(it.value());
      }
      while (!todo.isEmpty()) {
        long issue = todo.iterator().next().value();
        todo.remove(issue);
        processLinks(issue, source.parentLinks(issue), true, graph, reached, todo);
        processLinks(issue, source.childLinks(issue), false, graph, reached, todo);
      }
      return graph;
    }

    protected void start(LongOpenHashSet reached) {
    }

    protected abstract void processLinks(long issue, List<Link> links, boolean parents, LinksGraph graph,
      LongOpenHashSet reached, LongOpenHashSet todo);
  }

  /** Autosync with all links of the type: every link reached from the changed issues, in both directions. */
  static class AutosyncAll extends Expanding {
    AutosyncAll(long linkTypeId, boolean childIsSource, LongSet kernel) {
      super(linkTypeId, childIsSource, kernel);
    }

    @Override
    protected void processLinks(long issue, List<Link> links, boolean parents, LinksGraph graph,
      LongOpenHashSet reached, LongOpenHashSet todo)
    {
      for (Link link : links) {
        graph.addLinkIfAbsent(link);
        long other = parents ? link.parent : link.child;
        if (!reached.contains(other)) {
          reached.add(other);
          todo.add(other);
        }
      }
    }
  }

  /**
   * Links between the issues that exist (in the structure), and, where the parameters expand to children or to
   * parents, links that lead from an existing issue to new children or parents, which then exist too.
   */
  static class Expand extends Expanding {
    private final LongSet myExisting0;
    private final boolean myExpandChildren;
    private final boolean myExpandParents;
    private LongOpenHashSet myExisting;

    Expand(LinksSyncParams params, LongSet kernel, LongSet existing) {
      super(params.getLinkTypeId(), params.getChildIsLinkSource(), kernel);
      myExisting0 = existing;
      myExpandChildren = params.isExpandChild();
      myExpandParents = params.isExpandParent();
    }

    @Override
    protected void start(LongOpenHashSet reached) {
      myExisting = new LongOpenHashSet();
      for (LongIterator it : myExisting0) myExisting.add(it.value());
    }

    @Override
    protected void processLinks(long issue, List<Link> links, boolean parents, LinksGraph graph,
      LongOpenHashSet reached, LongOpenHashSet todo)
    {
      for (Link link : links) {
        long other = parents ? link.parent : link.child;
        boolean valid;
        if (myExisting.contains(issue)) {
          valid = (parents ? myExpandParents : myExpandChildren) || myExisting.contains(other);
        } else {
          valid = (parents ? myExpandChildren : myExpandParents) && myExisting.contains(other);
        }
        if (!reached.contains(other)) {
          reached.add(other);
          todo.add(other);
        }
        if (valid && !graph.getParentLinks(link.child).contains(link)) {
          graph.addLinkIfAbsent(link);
          // an issue that becomes existing is looked at again: links it did not lead to may now be taken
          if (!myExisting.contains(issue)) {
            myExisting.add(issue);
            todo.add(issue);
          }
          if (!myExisting.contains(other)) {
            myExisting.add(other);
            todo.add(other);
          }
        }
      }
    }
  }

  /** Resync with all links of the type: every link of the type in the host. */
  static class ResyncAll extends LinkCollector {
    ResyncAll(long linkTypeId, boolean childIsSource) {
      super(linkTypeId, childIsSource);
    }

    @Override
    LinksGraph collect(IssueLinkManager linkManager) {
      LinksGraph graph = new LinksGraph();
      for (IssueLink link : linkManager.getIssueLinks(myLinkTypeId)) {
        Link l = toLink(link);
        if (l != null) graph.addLinkIfAbsent(l);
      }
      return graph;
    }

    /** All links are in the graph already. */
    @Override
    LinksGraph collect(LinksGraph graph) {
      return graph;
    }

    @Override
    protected LinksGraph collect(LinkSource source) {
      throw new UnsupportedOperationException();
    }
  }
}
