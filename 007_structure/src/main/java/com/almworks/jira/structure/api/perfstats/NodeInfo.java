package com.almworks.jira.structure.api.perfstats;

import java.util.Arrays;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A node of the performance report tree: a leaf with a line of text, or a branch with a title and
 * child nodes.
 */
public abstract class NodeInfo {
  private final String myTitle;

  protected NodeInfo(@NotNull String title) {
    myTitle = title;
  }

  @NotNull
  public String getTitle() {
    return myTitle;
  }

  /**
   * @return child nodes; empty for a leaf
   */
  @NotNull
  public abstract List<NodeInfo> getNodes();

  @NotNull
  public static NodeInfo leaf(@NotNull String text) {
    return new Leaf(text);
  }

  @NotNull
  public static Branch branch(@NotNull String title, @NotNull NodeInfo... nodes) {
    // Arrays.asList gives a view of the varargs array; the Branch constructor copies it, so the
    // caller may reuse the array.
    return new Branch(title, Arrays.asList(nodes));
  }

  @NotNull
  public static Branch branch(@NotNull String title, @NotNull List<? extends NodeInfo> nodes) {
    return new Branch(title, nodes);
  }

  /**
   * Child order follows the collection's iteration order.
   */
  public static Branch branch(@NotNull String title, @NotNull Collection<? extends NodeInfo> nodes) {
    return new Branch(title, new ArrayList<>(nodes));
  }

  @Override
  public String toString() {
    return myTitle;
  }

  public static final class Leaf extends NodeInfo {
    Leaf(String text) {
      super(text);
    }

    @NotNull
    @Override
    public List<NodeInfo> getNodes() {
      return Collections.emptyList();
    }
  }

  public static final class Branch extends NodeInfo {
    private final List<NodeInfo> myNodes;

    Branch(String title, List<? extends NodeInfo> nodes) {
      super(title);
      // Copies the list so that later changes to the caller's list do not reach the tree, and
      // wraps the copy so that callers of getNodes() cannot change it.
      myNodes = Collections.unmodifiableList(new ArrayList<>(nodes));
    }

    @NotNull
    @Override
    public List<NodeInfo> getNodes() {
      return myNodes;
    }
  }
}
