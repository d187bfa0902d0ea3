package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueColumn;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.ItemAttributeLoader;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ConsiderateLogger;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.statistics.perf.UniversalPerformanceTracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates item attributes: each value is calculated once per item into the item value cache, whatever rows
 * show the item; the receiver gets them under the requested rows.
 */
class ItemBulkCalculation {
  private static final Logger logger = LoggerFactory.getLogger(ItemBulkCalculation.class);
  private static final ConsiderateLogger considerateLogger = new ConsiderateLogger(logger);

  @NotNull
  private final BulkLoaderContext myContext;

  ItemBulkCalculation(@NotNull BulkLoaderContext context) {
    myContext = context;
  }

  /** Calculates the requested item attributes for the items of the requested rows and gives them to the receiver. */
  public void calculate(@NotNull List<AttributeLoaderInfo<?>> attributes) throws AttributeProcessException {
    // Built lazily, once, and only when some attribute is requested; shared by all attributes of
    // the call.
    Map<Long, ItemIdentity> rowItems = null;
    for (AttributeLoaderInfo<?> attribute : attributes) {
      if (!myContext.isAttributeRequested(attribute)) continue;
      if (rowItems == null) {
        rowItems = myContext.getRowSource().mapToItems(myContext.getRequestedRows(), item -> true, true);
      }
      try {
        calculateAndNotify(attribute, rowItems);
        // Checked before delivery, so a cancelled load delivers nothing for this attribute.
        myContext.checkCancelled();
        myContext.getReceiver().valuesReady(attribute.getSpec());
      } catch (LoaderFailureException e) {
        // A failed loader for one attribute is logged and the remaining attributes are still
        // calculated.
        considerateLogger.warn("IBC:" + e.getAttributeSpec(), "-- attribute loader failed, there may be missing values", e);
      } finally {
        // In finally, so the context set for one attribute never carries into the next, even on
        // failure.
        myContext.clear();
      }
    }
  }

  private <T> void calculateAndNotify(AttributeLoaderInfo<T> attribute, Map<Long, ItemIdentity> rowItems)
    throws LoaderFailureException, AttributeProcessException
  {
    ItemLoadingProcedure<T> procedure = new ItemLoadingProcedure<>(attribute, rowItems);
    // Deduplicates items shown by several rows, keeping row order: rows showing A, B, A give [A,
    // B], each calculated once.
    procedure.calculate(new ArrayList<>(new java.util.LinkedHashSet<>(rowItems.values())));
    procedure.notifyReceiver();
  }

  /** Makes sure the attribute (and the item attributes it depends on) has current values for the items. */
  public <T> void calculateAttribute(@NotNull AttributeLoaderInfo<T> attribute, @NotNull Collection<ItemIdentity> items)
    throws LoaderFailureException, AttributeProcessException
  {
    // With no row map, nothing is delivered; the row column gives null for every row.
    new ItemLoadingProcedure<>(attribute, null).calculate(items);
  }

  private class ItemLoadingProcedure<T> extends BaseLoadingProcedure<ItemIdentity, T> {
    private final int mySequence;

    ItemLoadingProcedure(AttributeLoaderInfo<T> attribute, Map<Long, ItemIdentity> rowItems) throws AttributeProcessException {
      super(attribute, ItemBulkCalculation.this.myContext, ItemBulkCalculation.this.myContext.getItemValueCache(attribute),
        valueCache -> rowColumn(valueCache, rowItems));
      // Taken once, so every value of this procedure is collected under the same item cache
      // sequence.
      mySequence = myContext.getItemCacheAccessor().getValidationMeta().getCacheSequence().getVersion();
    }

    void calculate(Collection<ItemIdentity> items) throws LoaderFailureException, AttributeProcessException {
      try (UniversalPerformanceTracker.TrackerFrame tf = myContext.getPerformanceTracker().attributeLoadingRequest(myAttribute)) {
        tf.setTotal("requestedItems", items.size());
        List<ItemIdentity> loading = new ArrayList<>();
        int generation = myContext.getGeneration();
        for (ItemIdentity item : items) {
          if (item == null) continue;
          CachedValue<T> value = myValueCache.collectValueBeforeLoading(item, mySequence, generation);
          // Only outdated values are calculated; current ones are reused.
          if (value.isOutdated()) loading.add(item);
        }
        tf.setTotal("loadingItems", loading.size());
        // When everything is current, dependencies and preloading are skipped.
        if (loading.isEmpty()) return;
        for (AttributeLoaderInfo<?> dependency : myAttributeInfo.getDependencies()) {
          // An item attribute can only depend on item attributes, since a row attribute has no
          // value per item.
          if (!dependency.isStoredInItemCache()) {
            throw new IllegalStateException("item attribute " + myAttribute + " depends on row attribute " + dependency.getSpec());
          }
          // Dependencies are brought up to date for the same items first, recursively, before this
          // attribute reads them.
          calculateAttribute(dependency, loading);
        }
        preload(loading);
        for (ItemIdentity item : loading) {
          myContext.checkCancelled();
          AttributeValue<T> value = calculateItem(item);
          CachedValue<T> cv = myContext.createItemCacheValue(value, myDependsOnNow);
          myValueCache.recordTrail(item, myContext.getCurrentValueTrail());
          myValueCache.updateValue(item, cv);
          // Cleared after each item so the per-item context and trail do not carry into the next.
          myContext.clear();
        }
        tf.addTotal("calculatedItems", loading.size());
      }
    }

    private void preload(List<ItemIdentity> items) throws LoaderFailureException {
      // Only item loaders preload; derived loaders calculate from dependency values alone.
      if (!(myAttributeInfo.getLoader() instanceof ItemAttributeLoader)) return;
      ItemAttributeLoader<T> loader = (ItemAttributeLoader<T>) myAttributeInfo.getLoader();
      myContext.prepareLoaderInfo(myAttributeInfo);
      try {
        myContext.bulkPreloadItems(items);
        loader.preload(items, myContext);
      } catch (RuntimeException | LinkageError e) {
        // A preload failure, a LinkageError included, is reported to the context instead of being
        // thrown; values are still calculated per item.
        myContext.preloadFailure(myAttributeInfo, e);
      } finally {
        myContext.clear();
      }
    }

    @NotNull
    private AttributeValue<T> calculateItem(ItemIdentity item) throws AttributeProcessException {
      myContext.prepareItemForItemCalculation(myAttributeInfo, item);
      if (myAttributeInfo.getLoader() instanceof ItemAttributeLoader) {
        ItemAttributeLoader<T> loader = (ItemAttributeLoader<T>) myAttributeInfo.getLoader();
        // An unsupported item type gets an undefined value without calling the loader.
        if (!loader.isItemTypeSupported(item.getItemType())) return AttributeValue.undefined();
        return loadSafe(() -> loader.loadValue(item, myContext), null, item);
      }
      if (myAttributeInfo.getLoader() instanceof DerivedAttributeLoader) {
        DerivedAttributeLoader<T> loader = (DerivedAttributeLoader<T>) myAttributeInfo.getLoader();
        return loadSafe(() -> loader.loadValue(myContext), null, item);
      }
      // Any other kind of loader here is a programming error.
      throw new IllegalStateException("not an item loader: " + myAttributeInfo);
    }
  }

  /** The item values under the rows that show the items. */
  private static <T> ValueColumn<Long, T> rowColumn(CachedValueColumn<ItemIdentity, T> values, Map<Long, ItemIdentity> rowItems) {
    return row -> {
      // Null for a null row, a row with no item or no row map.
      ItemIdentity item = rowItems == null || row == null ? null : rowItems.get(row);
      return item == null ? null : values.getValue(item);
    };
  }
}
