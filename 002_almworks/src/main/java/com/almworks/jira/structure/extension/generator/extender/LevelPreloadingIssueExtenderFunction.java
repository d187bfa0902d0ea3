package com.almworks.jira.structure.extension.generator.extender;

import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongList;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.item.ItemForestBuilder;
import com.almworks.jira.structure.api.generator.StructureGenerator;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.extension.generator.GeneratorImplUtil;

import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An issue extender function that reads children level by level: the issues of a level (first the rows of the
 * forest, then the children that the previous level added) whose children are not cached yet are read in one bulk
 * call once there are at least the threshold of them, else one parent at a time. Children are cached in the
 * generation context's issue tree; only the issues that the roots check keeps are extended (all when there is no
 * check).
 */
public class LevelPreloadingIssueExtenderFunction extends CachedIssueExtenderFunction {
  private final BiConsumer<IntTreeIndex, LongSizedIterable> myPreload;
  private final Function<Long, ? extends LongList> myGetChildren;
  private final int myBulkThreshold;
  private final IntTreeIndex myTree;
  /**
   * myLevel holds the issues of the level being extended. myNextLevel holds the children found
   * while extending it. The roots form the first level.
   */
  private final LongOpenHashSet myLevel = new LongOpenHashSet();
  private final LongOpenHashSet myNextLevel = new LongOpenHashSet();

  public LevelPreloadingIssueExtenderFunction(@Nullable Function<LongList, LongSet> validateRoots,
    @NotNull IssueExtenderChangeFilter filter, @NotNull Function<? super LongSizedIterable, ? extends LongIterable> getParentIssues,
    @NotNull BiConsumer<IntTreeIndex, LongSizedIterable> preload, @NotNull Function<Long, ? extends LongList> getChildren,
    int bulkThreshold, @NotNull StructureGenerator.GenerationContext context)
  {
    this(validateRoots == null ? null : validateRoots.apply(context.previewForest().getForest().getRows()), filter,
      GeneratorImplUtil.getIssueTreeIndex(context, getParentIssues), preload, getChildren, bulkThreshold, context.previewForest());
  }

  private LevelPreloadingIssueExtenderFunction(@Nullable LongSet validIssues, @NotNull IssueExtenderChangeFilter filter,
    @NotNull IntTreeIndex tree, @NotNull BiConsumer<IntTreeIndex, LongSizedIterable> preload,
    @NotNull Function<Long, ? extends LongList> getChildren, int bulkThreshold, @NotNull ItemForest forest)
  {
    super(validIssues, filter, tree);
    myTree = tree;
    myPreload = preload;
    myGetChildren = getChildren;
    myBulkThreshold = bulkThreshold;
    // The first level is the issue rows of the forest that the roots check keeps, or all of them
    // when there is no check.
    LongArray roots = forest.collectIssueIds(forest.getForest().getRows(), new LongArray());
    for (com.almworks.integers.LongIterator it : roots) {
      if (validIssues == null || validIssues.contains(it.value())) {
        myLevel.add(it.value());
      }
    }
  }

  @Override
  public void extend(@NotNull StructureRow row, @NotNull ItemForestBuilder builder) {
    long issueId = row.getItemId().getLongId();
    // A parent that is already cached needs neither level bookkeeping nor preloading.
    if (myTree.getChildren(issueId) == null) {
      // An uncached issue that is in neither set leaves the levels as they are. preloadLevel then
      // only finds what is still uncached in the current level.
      if (!myLevel.contains(issueId) && myNextLevel.contains(issueId)) {
        // the previous level is done: its children are the next one
        myLevel.clear();
        myLevel.addAll(myNextLevel);
        myNextLevel.clear();
      }
      // Below the threshold this reads nothing, and the row's children are read for it alone.
      preloadLevel();
    }
    super.extend(row, builder);
    // Read after super.extend so that children read just now for this row also land in the next
    // level.
    IntIterator children = myTree.getChildren(issueId);
    if (children != null) {
      for (IntIterator child : children) {
        myNextLevel.add(child.value());
      }
    }
  }

  private void preloadLevel() {
    LongArray uncached = new LongArray();
    for (com.almworks.integers.LongIterator it : myLevel) {
      if (myTree.getChildren(it.value()) == null) {
        uncached.add(it.value());
      }
    }
    // A threshold below 1 counts as 1, so an empty set never triggers a bulk call. For example,
    // threshold 0 with 0 uncached returns here, while threshold 3 with 2 uncached also returns.
    if (uncached.size() < Math.max(1, myBulkThreshold)) {
      return;
    }
    myPreload.accept(myTree, uncached);
    for (com.almworks.integers.LongIterator it : uncached) {
      // a parent without children is cached too, so that it is not read again alone
      if (myTree.getChildren(it.value()) == null) {
        myTree.add(it.value(), LongList.EMPTY);
      }
    }
  }

  @NotNull
  @Override
  protected LongList getChildIssueIds(long issueId) {
    // A null from the function is taken as no children.
    LongList children = myGetChildren.apply(issueId);
    return children == null ? LongList.EMPTY : children;
  }
}
