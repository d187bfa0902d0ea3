package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessDimension;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceEvent;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The values of item attributes, shared by all forests: a value is kept per item and invalidated when the item
 * tracker reports the item (or an item of its dependency trail) changed.
 */
final class ItemValueCache extends BaseValueCache<ItemIdentity, CachedAttributeState.ItemBased<?>> {
  private final ItemTracker myItemTracker;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final ValueCacheListener myValueCacheListener;
  /**
   * Gives each validation that invalidates values a new sequence, whose version the invalidated
   * values are stamped with.
   */
  private final CalculationSequence mySequence = new CalculationSequence("itemCache");
  /**
   * Guards both versions and the invalidation, so that two validations cannot apply the same
   * update at once.
   */
  private final Object myLock = new Object();
  /**
   * ZERO means nothing has been validated yet.
   */
  private DataVersion myItemsVersion = DataVersion.ZERO;
  private DataVersion myCacheSequence = DataVersion.ZERO;

  ItemValueCache(ItemTracker itemTracker, AttributePerformanceTracker performanceTracker,
    AttributeProcessRegistry attributeProcessRegistry, ValueCacheListener valueCacheListener)
  {
    super(attributeProcessRegistry);
    myItemTracker = itemTracker;
    myPerformanceTracker = performanceTracker;
    myValueCacheListener = valueCacheListener;
  }

  @Override
  public <T> CachedAttributeState.ItemBased<?> createState(AttributeLoaderInfo<T> loaderInfo, AttributeKey<T> attributeKey) {
    return new CachedAttributeState.ItemBased<>(myValueCacheListener, loaderInfo, attributeKey);
  }

  @Override
  protected AttributeProcessDimension getClearDimension() {
    return AttributeProcessDimension.forAll();
  }

  @Override
  protected AttributeProcessDimension getClearForUserDimension(@NotNull String userKey) {
    return AttributeProcessDimension.forUser(userKey);
  }

  /**
   * Applies the item changes since the last validation: the values of changed items and the values whose trails
   * name them are invalidated under a new cache sequence; no change keeps the sequence.
   */
  @NotNull
  public ItemValidationMeta validate(AttributeProcess process) throws AttributeProcessException {
    try {
      // clearValues is the action handed to the overflow protection. After it, both versions are
      // ZERO and the next validation starts over.
      return CalculationSequence.withOverflowProtection(this::clearValues, () -> validate0(process));
    } catch (StructureException e) {
      // This call is not expected to throw StructureException, so it is turned into an
      // AssertionError rather than declared.
      throw new AssertionError(e);
    }
  }

  private ItemValidationMeta validate0(AttributeProcess process) throws AttributeProcessException {
    synchronized (myLock) {
      ItemVersionUpdate update = myItemTracker.getUpdate(myItemsVersion);
      // An empty update keeps the sequence, so values stamped with it stay valid. While the
      // sequence is still ZERO, a new one is taken even for an empty update.
      if (update.isEmpty() && myCacheSequence != DataVersion.ZERO) {
        myItemsVersion = update.getVersion();
        return new ItemValidationMeta(myItemsVersion, myCacheSequence);
      }
      // The sequence is taken before invalidating, so the invalidated values get its version.
      DataVersion sequence = mySequence.next();
      int version = sequence.getVersion();
      // A full update invalidates every value, whatever items it names.
      if (update.isFull()) {
        myPerformanceTracker.count(AttributePerformanceEvent.ITEM_TOTAL_UPDATE);
        invalidateValues(version, process);
      } else if (!update.isEmpty()) {
        Set<ItemIdentity> items = update.getAffectedItems();
        myPerformanceTracker.count(AttributePerformanceEvent.ITEM_INCREMENTAL_UPDATE);
        myPerformanceTracker.count(AttributePerformanceEvent.ITEM_INCREMENTAL_UPDATE_ENTRIES, items.size());
        // Both the changed items' own values and the values whose trails name those items are
        // invalidated.
        forEachAttribute((key, state) -> {
          state.invalidateValues(items, version);
          state.invalidateThroughTrail(items, version);
        }, process);
      }
      // The versions are stored only after invalidation finishes. If it throws, the next
      // validation fetches the same update again.
      myItemsVersion = update.getVersion();
      myCacheSequence = sequence;
      return new ItemValidationMeta(myItemsVersion, myCacheSequence);
    }
  }

  private void clearValues() {
    synchronized (myLock) {
      myItemsVersion = DataVersion.ZERO;
      myCacheSequence = DataVersion.ZERO;
    }
    // clear() runs after the lock is released.
    clear();
  }

  @Override
  public String toString() {
    return "ItemValueCache(" + getAttributeCount() + " attributes)";
  }
}
