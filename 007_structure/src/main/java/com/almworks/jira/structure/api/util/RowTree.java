package com.almworks.jira.structure.api.util;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollector;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollector;
import com.almworks.jira.structure.api.forest.raw.ArrayForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.carrotsearch.hppc.predicates.LongPredicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Read/write, non thread safe tree structure
 * Special root of insert operations is the super-root (super-root.getRowId() == 0)
 */
public class RowTree {
  /**
   * The super-root carries row 0 and is never emitted by toForest(). Real rows must therefore be
   * non-zero.
   */
  private final Node mySuperRoot = new Node(0, 0);

  /**
   * Pass this node as the parent to insert or load rows at the top level.
   */
  public Node getSuperRoot() {
    return mySuperRoot;
  }

  public String toString() {
    return mySuperRoot.toFullString();
  }

  /**
   * On an empty tree the last child is null, so the forest becomes the first children of the
   * super-root.
   */
  public void appendForest(@NotNull Forest forest) {
    // Appends the whole forest after the current last top-level node.
    appendForest(forest, mySuperRoot, mySuperRoot.getLastChild(), -1, 0, null);
  }

  public void appendForest(@NotNull Forest forest, @NotNull Node underNode, @Nullable Node afterNode) {
    appendForest(forest, underNode, afterNode, -1, 0, null);
  }

  /**
   * Append nodes from an independent forest starting from {@code parentIndex} to tree under {@code parentNode} node,
   * after child node {@code afterNode} (i.e. before {@code afterNode.getNextSibling()}).
   * {@code parentIndex} must belong to a subtree (may have ancestor) of index pointing to a node already
   * existing in this tree.
   * Loads only those nodes that are descendants of {@code parentIndex}. If {@code parentIndex<0}, loads all rows.
   * If {@code rowFilter} is specified, only loads nodes which rowId is passed through that filter; children of
   * rejected nodes are also rejected without checking them against filter
   *
   * @return index after the last loaded index
   */
  public int appendForest(@NotNull Forest forest, @NotNull Node parentNode, @Nullable Node afterNode,
                          int parentIndex, int flags, @Nullable LongPredicate rowFilter)
  {
    // afterNode must be a direct child of parentNode.
    assert afterNode == null || afterNode.getParent() == parentNode : parentNode + " " + afterNode;
    // Rows shallower than minDepth mark the end of the subtree. For example, with parentIndex at
    // depth 2, rows of depth 3 and deeper are loaded until a row of depth 2 or less appears.
    int minDepth = parentIndex < 0 ? 0 : forest.getDepth(parentIndex) + 1;
    Node currentNode = afterNode;
    // currentDepth is counted in forest depths: parentNode stands at minDepth - 1, and currentNode
    // is always at currentDepth.
    int currentDepth = minDepth;
    // Without afterNode, start one level above the first row so that it is inserted as the first
    // child of parentNode.
    if (currentNode == null) {
      currentNode = parentNode;
      currentDepth--;
    }
    int size = forest.size();
    int i = parentIndex + 1;
    while (i < size) {
      int depth = forest.getDepth(i);
      if (depth < minDepth)
        break;
      long rowId = forest.getRow(i);
      if (rowFilter != null && !rowFilter.apply(rowId)) {
        // Skips the rejected row together with its whole subtree. i is not incremented, so
        // getSubtreeEnd gives the index past the subtree.
        i = forest.getSubtreeEnd(i);
        continue;
      }
      Node node = createNode(rowId, flags);
      if (currentDepth < depth) {
        // A forest row can be at most one level deeper than the row before it.
        assert depth == currentDepth + 1 : "forest invariant broken @" + i + ": depth " + currentDepth + " => " + depth;
        // Here currentNode is either parentNode or a node created in this loop, so a prepended
        // child lands in forest order.
        currentNode = currentNode.insertChild(node);
        currentDepth++;
      } else {
        // Climb back up to the row's depth, then place the row as the next sibling to keep forest
        // order.
        for (; currentDepth > depth; currentDepth--)
          currentNode = currentNode.getParent();
        currentNode = currentNode.appendSibling(node);
      }
      i++;
    }
    // Either size or the index of the first row outside the loaded subtree.
    return i;
  }

  /**
   * A null afterNode makes the new node the first child of parentNode.
   */
  public Node insertNode(long rowId, int flags, Node parentNode, Node afterNode) {
    return insertNaturalizedNode(createNode(rowId, flags), parentNode, afterNode);
  }

  /**
   * The node must be attached, because pluck dereferences its parent. Its descendants move with
   * it, since only the node's own parent and sibling links change.
   */
  public Node moveNode(Node node, Node parentNode, Node afterNode) {
    return insertNaturalizedNode(node.pluck(), parentNode, afterNode);
  }

  public void remove(Node node) {
    if (node == mySuperRoot)
      throw new IllegalArgumentException("cannot remove super-root");
    // Descendants stay attached to the removed node. forgetNode is called only for the node
    // itself.
    node.pluck();
    forgetNode(node);
  }

  public ArrayForest toForest() {
    LongArray rows = new LongArray();
    IntArray depths = new IntArray();
    // Depth -1 skips the super-root, so its children are written at depth 0.
    mySuperRoot.writeTo(rows, depths, -1);
    return new ArrayForest(rows, depths, true);
  }

  /**
   * Subclasses can override this together with forgetNode to track nodes. The Node constructor is
   * private, so an override must get its nodes from super.createNode.
   */
  protected Node createNode(long rowId, int flags) {
    return new Node(rowId, flags);
  }

  /**
   * This does nothing here. remove() calls it after detaching the node.
   */
  protected void forgetNode(Node node) { }

  private Node insertNaturalizedNode(Node node, Node parentNode, Node afterChild) {
    assert afterChild == null || afterChild.getParent() == parentNode : parentNode + " " + afterChild;
    // A null afterChild means the node becomes the first child.
    if (afterChild != null)
      afterChild.appendSibling(node);
    else
      parentNode.insertChild(node);
    return node;
  }

  /**
   * Siblings form a doubly linked list, and each parent tracks its first and last child. A
   * detached node has null parent and siblings.
   */
  public static class Node {
    private final long myRowId;
    private Node myParent;
    private Node myFirstChild;
    private Node myLastChild;
    private Node myNextSibling;
    private Node myPrevSibling;
    /**
     * The flags form a bit mask. The methods here only add bits and never clear them.
     */
    private int myFlags;

    private Node(long rowId, int flags) {
      myRowId = rowId;
      myFlags = flags;
    }

    public String toString() {
      // For example, row 5 with flags 3 prints "5#3".
      return myFlags == 0 ? String.valueOf(myRowId) : myRowId + "#" + myFlags;
    }

    public String toFullString() {
      return append(new StringBuilder()).toString();
    }

    /**
     * Nested form, e.g. "(1(2,3),4)" for a super-root with children 1 (holding 2 and 3) and 4.
     */
    public StringBuilder append(StringBuilder sb) {
      // The super-root carries row 0 and prints nothing of its own, only its children in
      // parentheses.
      if (myRowId != 0)
        sb.append(myRowId);
      if (myFirstChild != null) {
        sb.append('(');
        for (Node n = myFirstChild; n != null; n = n.myNextSibling) {
          if (n != myFirstChild)
            sb.append(',');
          n.append(sb);
        }
        sb.append(')');
      }
      return sb;
    }

    public long getRowId() {
      return myRowId;
    }

    public boolean hasFlags(int flagMask) {
      // Every bit of the mask must be set, so a mask of 0 always matches.
      return (myFlags & flagMask) == flagMask;
    }

    public void addFlags(int flagMask) {
      myFlags |= flagMask;
    }

    public Node getParent() {
      // The super-root and detached nodes have no parent. With assertions off, this returns null.
      assert myParent != null;
      return myParent;
    }

    public Node getFirstChild() {
      return myFirstChild;
    }

    public Node getLastChild() {
      return myLastChild;
    }

    public Node getNextSibling() {
      return myNextSibling;
    }

    public Node getPrevSibling() {
      return myPrevSibling;
    }

    public void writeTo(LongCollector rows, IntCollector depths, int depth) {
      if (depth >= 0) {
        // Every row except the super-root must be non-zero, since toForest skips only the top
        // node.
        assert myRowId != 0;
        rows.add(myRowId);
        depths.add(depth);
      }
      // Children are visited in sibling order, so the output is in forest order. The recursion
      // depth follows the tree depth.
      for (Node n = myFirstChild; n != null; n = n.myNextSibling)
        n.writeTo(rows, depths, depth + 1);
    }

    /**
     * Only direct children are added, in sibling order. Grandchildren are not added.
     */
    public void collectDirectChildren(LongCollector collector) {
      for (Node n = myFirstChild; n != null; n = n.myNextSibling)
        collector.add(n.getRowId());
    }

    public Node findFirstWithFlags(int flags) {
      // Depth-first, checking this node before its children. It returns the first match in forest
      // order.
      if (hasFlags(flags))
        return this;
      for (Node n = myFirstChild; n != null; n = n.myNextSibling) {
        Node r = n.findFirstWithFlags(flags);
        if (r != null)
          return r;
      }
      return null;
    }

    /**
     * Prepends. The node must be detached, as the assertions check.
     */
    private Node insertChild(Node node) {
      assert node.myParent == null;
      assert node.myNextSibling == null;
      assert node.myPrevSibling == null;
      if (myFirstChild == null) {
        assert myLastChild == null;
        myLastChild = node;
      } else {
        // The new node goes before the old first child, and the last child stays as it was.
        node.myNextSibling = myFirstChild;
        myFirstChild.myPrevSibling = node;
      }
      myFirstChild = node;
      node.myParent = this;
      return node;
    }

    private Node appendSibling(Node node) {
      assert node.myParent == null;
      assert node.myNextSibling == null;
      assert node.myPrevSibling == null;
      // If this was the last child, the new node becomes the parent's last child.
      if (myNextSibling == null && myParent != null)
        myParent.myLastChild = node;
      node.myNextSibling = myNextSibling;
      if (myNextSibling != null)
        myNextSibling.myPrevSibling = node;
      myNextSibling = node;
      node.myPrevSibling = this;
      // The new sibling shares this node's parent.
      node.myParent = myParent;
      return node;
    }

    /**
     * Requires an attached node: the parent is dereferenced when this node is the first or last
     * child.
     */
    private Node pluck() {
      if (myPrevSibling != null) {
        myPrevSibling.myNextSibling = myNextSibling;
      } else {
        myParent.myFirstChild = myNextSibling;
      }
      if (myNextSibling != null) {
        myNextSibling.myPrevSibling = myPrevSibling;
      } else {
        myParent.myLastChild = myPrevSibling;
      }
      // Clearing the links leaves the node detached, which insertChild and appendSibling assert
      // before it is reused.
      myPrevSibling = null;
      myNextSibling = null;
      myParent = null;
      return this;
    }
  }
}
