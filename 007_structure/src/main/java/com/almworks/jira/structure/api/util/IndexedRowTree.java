package com.almworks.jira.structure.api.util;

import com.almworks.jira.structure.api.forest.raw.Forest;

import java.util.HashMap;
import java.util.Map;

/**
 * RowTree that also indexes nodes by row id for constant-time lookup.
 */
public class IndexedRowTree extends RowTree {
  private final Map<Long, Node> myNodeMap;

  public IndexedRowTree(int size) {
    // Presized so the map does not rehash as nodes are added.
    myNodeMap = new HashMap<Long, Node>(size);
  }

  public IndexedRowTree() {
    // 16 is HashMap's own default capacity.
    this(16);
  }

  public static IndexedRowTree create(Forest forest) {
    // Map is presized to the forest size, to avoid rehashing while appending.
    IndexedRowTree r = new IndexedRowTree(forest.size());
    r.appendForest(forest);
    return r;
  }

  @Override
  protected Node createNode(long rowId, int flags) {
    Node node = super.createNode(rowId, flags);
    Node expunged = myNodeMap.put(rowId, node);
    // Each row id may appear at most once; a duplicate would silently replace the earlier node in
    // the index.
    assert expunged == null : "forest invariant broken: multiple nodes with id " + rowId;
    return node;
  }

  @Override
  protected void forgetNode(Node node) {
    super.forgetNode(node);
    // Removed by row id, which relies on row ids being unique as asserted in createNode.
    myNodeMap.remove(node.getRowId());
    // Removes the whole subtree from the index, not just this node.
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
      forgetNode(n);
    }
  }

  /**
   * Row id 0 resolves to the super-root without using the map, while hasRow consults only the map.
   */
  public Node getNodeWithRowId(long rowId) {
    return rowId == 0 ? getSuperRoot() : myNodeMap.get(rowId);
  }

  public boolean hasRow(long rowId) {
    // Consults the map only, so row id 0 gives false unless a node with that id was created.
    return myNodeMap.containsKey(rowId);
  }
}
