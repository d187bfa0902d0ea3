/*
 * Splits a set of attribute loaders by how they depend on the forest. build makes a root that
 * holds every loader, plus two derived parts: an aggregate set of loaders whose dependant types
 * include AGGREGATE, and a list of propagate blocks. Each propagate block is a run of independent
 * loaders followed by propagate loaders. addVisited on the root records each row once and passes
 * newly seen rows to the aggregate set and to every block.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.WritableLongSet;
import com.almworks.jira.structure.api.attribute.loader.ForestDependencyType;
import com.almworks.jira.structure.api.util.La;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

class CategorizedAttributeSet {
  /**
   * Selects loader infos flagged as requested; getRequestedAttributes applies it as a filter.
   */
  public static final Predicate<AttributeLoaderInfo<?>> REQUESTED = new Predicate<AttributeLoaderInfo<?>>() {
    public boolean apply(AttributeLoaderInfo<?> input) {
      return input.isRequested();
    }
  };
  /**
   * Both predicates test the dependant types of a loader info, not the type of its own loader.
   */
  public static final DependantTypePredicate IS_AGGREGATE = new DependantTypePredicate(ForestDependencyType.AGGREGATE);
  public static final DependantTypePredicate IS_PROPAGATE = new DependantTypePredicate(ForestDependencyType.PROPAGATE);
  private final List<AttributeLoaderInfo<?>> myInfos;
  @Nullable
  private final CategorizedAttributeSet myAggregateSet;
  @Nullable
  private final List<PropagatesBlock> myPropagateBlocks;
  private final WritableLongSet myVisitedRows = new LongOpenHashSet();

  /**
   * calculationType decides the shape. null is the root from build. AGGREGATE makes the set its
   * own aggregate set. PROPAGATE is passed only by PropagatesBlock, which keeps the cast to that
   * class valid. INDEPENDENT leaves both parts null.
   */
  private CategorizedAttributeSet(List<AttributeLoaderInfo<?>> infos, ForestDependencyType calculationType) {
    myInfos = infos;
    if (calculationType == null) {
      myAggregateSet = new CategorizedAttributeSet(IS_AGGREGATE.filter(infos), ForestDependencyType.AGGREGATE);
      myPropagateBlocks = calculatePropagateBlocks(infos);
    } else if (calculationType == ForestDependencyType.AGGREGATE) {
      myAggregateSet = this;
      myPropagateBlocks = null;
    } else if (calculationType == ForestDependencyType.PROPAGATE) {
      myAggregateSet = null;
      myPropagateBlocks = Collections.singletonList((CategorizedAttributeSet.PropagatesBlock) this);
    } else if (calculationType == ForestDependencyType.INDEPENDENT) {
      myAggregateSet = null;
      myPropagateBlocks = null;
    } else {
      throw new IllegalArgumentException(calculationType + " is not allowed");
    }
  }

  // walk propagates, find blocks starting with independent that follow some propagates (could be several)
  private static List<PropagatesBlock> calculatePropagateBlocks(List<AttributeLoaderInfo<?>> infos) {
    List<AttributeLoaderInfo<?>> propList = IS_PROPAGATE.filter(infos);
    int propSize = propList.size();
    if (propSize == 0)
      return Collections.emptyList();
    List<PropagatesBlock> blocks = new ArrayList<PropagatesBlock>();
    int iStart = 0;
    int pStart = -1;
    for (int i = 0; i < propSize; i++) {
      AttributeLoaderInfo<?> attr = propList.get(i);
      if (ForestDependencyType.PROPAGATE.is(attr.getLoader())) {
        // pStart < iStart means the current block has no propagate yet, so the first propagate in
        // it fixes where its propagate part begins.
        if (pStart < iStart)
          pStart = i;
        continue;
      }
      assert ForestDependencyType.INDEPENDENT.is(attr.getLoader());
      if (pStart >= iStart) {
        blocks.add(new PropagatesBlock(propList.subList(iStart, i), pStart - iStart));
        iStart = i;
      }
    }

    // With assertions on, a list ending in independent loaders fails here, because the last block
    // would have no propagate part.
    assert pStart >= iStart : infos + " " + pStart + " " + iStart;
    assert propSize > iStart : infos + " " + iStart;
    blocks.add(new PropagatesBlock(propList.subList(iStart, propSize), pStart - iStart));
    return blocks;
  }

  /**
   *
   * @return true if the row is new visited
   */
  public boolean addVisited(long row) {
    boolean added = myVisitedRows.include(row);
    // Only the root has both parts non-null, so rows cascade just from the root; the aggregate set
    // and the blocks record a row only in their own visited sets.
    if (added && myAggregateSet != null && myPropagateBlocks != null) {
      if (!myAggregateSet.isEmpty())
        myAggregateSet.addVisited(row);
      for (PropagatesBlock block : myPropagateBlocks)
        block.addVisited(row);
    }
    return added;
  }

  public static CategorizedAttributeSet build(Collection<AttributeLoaderInfo<?>> infos) {
    return new CategorizedAttributeSet(new ArrayList<AttributeLoaderInfo<?>>(infos), null);
  }

  public Collection<AttributeLoaderInfo<?>> getRequestedAttributes() {
    // Guava's filter gives a view over myInfos that is evaluated as it is iterated.
    return Collections2.filter(myInfos, REQUESTED);
  }

  public List<AttributeLoaderInfo<?>> getAllAttributes() {
    return myInfos;
  }

  @Nullable
  public CategorizedAttributeSet getAggregatesAndDependencies() {
    return myAggregateSet;
  }

  @Nullable
  public List<PropagatesBlock> getPropagatesAndDependencies() {
    return myPropagateBlocks;
  }

  public boolean isEmpty() {
    return myInfos.isEmpty();
  }

  private static class DependantTypePredicate extends La<AttributeLoaderInfo<?>, Boolean> {
    private final ForestDependencyType myType;

    public DependantTypePredicate(ForestDependencyType type) {
      myType = type;
    }

    @Override
    public Boolean la(AttributeLoaderInfo<?> input) {
      return input.getDependantTypes().contains(myType);
    }
  }

  public static class PropagatesBlock extends CategorizedAttributeSet {
    private final CategorizedAttributeSet myIndependents;
    private final List<AttributeLoaderInfo<?>> myPropagates;

    private PropagatesBlock(List<AttributeLoaderInfo<?>> block, int pStart) {
      super(block, ForestDependencyType.PROPAGATE);
      // The first pStart entries are the forest-independent loaders and the rest are the
      // propagates; both are subList views over the block.
      myIndependents = new CategorizedAttributeSet(block.subList(0, pStart), ForestDependencyType.INDEPENDENT);
      myPropagates = block.subList(pStart, block.size());
    }

    public CategorizedAttributeSet getForestIndependents() {
      return myIndependents;
    }

    public List<AttributeLoaderInfo<?>> getPropagates() {
      return myPropagates;
    }
  }
}
