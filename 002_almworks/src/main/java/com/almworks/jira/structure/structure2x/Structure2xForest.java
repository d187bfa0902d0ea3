package com.almworks.jira.structure.structure2x;

import com.almworks.integers.IntList;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A forest of the 2.x storage: issue ids in depth-first order with their depths, as the 2.x database keeps a
 * structure's forest and its history entries ({@link Structure2xArrayForest} holds it).
 */
public interface Structure2xForest extends Forest {
  Structure2xForest set(WritableLongList issues, WritableIntList depths, boolean reuseLists);
  Structure2xForest set(LongList issues, IntList depths);
  boolean containsIssue(long key);
  void mergeForest(Structure2xForest forest, long under, long after) throws StructureException;
  void mergeForest(Structure2xForest forest, long under, long after, @Nullable Structure2xForestChangeEventHandler eventHandler) throws StructureException;
  boolean addIssue(long issue, long under, long after) throws StructureException;
  @NotNull Structure2xForest removeSubtree(long issue, Structure2xForestChangeEventHandler eventHandler);
  @NotNull Structure2xForest removeSubtreeAtIndex(int index, @Nullable Structure2xForestChangeEventHandler eventHandler);
  @NotNull Structure2xForest copySubtree(long issue);
  @NotNull Structure2xForest copySubtreeAtIndex(int index);
  int getSubtreeEnd(int index);
  @NotNull LongList getIssues();
  @NotNull IntList getDepths();
  long getIssue(int index);
  int getDepth(int index);
  long getParent(long issue);
  int getParentIndex(int index);
  int getPathIndexAtDepth(int index, int depth);
  long getPrecedingSibling(long issue);
  int getPrecedingSiblingIndex(int index);
  long getPrecedingSiblingForIndex(int index);
  @NotNull LongArray getPrecedingSiblings(long issue);
  @NotNull LongArray getPrecedingSiblingsForIndex(int index);
  @NotNull LongArray getChildren(long issue);
  @NotNull LongArray getChildrenAtIndex(int index);
  @NotNull LongArray getRoots();
  Structure2xForest filter(La<Long, ?> hidingProvider);
  Structure2xForest filterSoft(La<Long, ?> hidingProvider);
  @NotNull Structure2xForest makeImmutable();
  int size();
  @NotNull Structure2xForest copy();
  Structure2xForest filterForIssue(long issue);
  boolean moveSubtree(long issue, long under, long after) throws StructureException;
  boolean moveSubtree(long issue, long under, long after, @Nullable Structure2xForestChangeEventHandler eventHandler) throws StructureException;
  int moveSubtreeAtIndex(int index, long under, long after, @Nullable Structure2xForestChangeEventHandler eventHandler) throws StructureException;
  int indexOf(long issue);
  boolean isEmpty();
  @NotNull String toFullString();
  long getLastChild(long parent);
  long getLastChildByIndex(int parentIndex);
  <T, C> C foldUpwards(Structure2xForestParentChildrenClosure<T, C> result);
  void visitParentChildrenUpwards(Structure2xForestParentChildrenVisitor visitor);
  LongArray getPath(long issue);
  LongArray getPathForIndex(int idx);
  LongArray getParentPathForIndex(int index);
  @NotNull Structure2xForest removeSubtree(long issueId);
}
