package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.attribute.process.AttributeProcessRegistry;
import com.almworks.jira.structure.attribute.statistics.AttributePerformanceTracker;
import com.almworks.structure.commons.platform.SyncToolsFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the attribute service and the cache cleaner share: the value caches (made on first use), the protector
 * of attribute loads and the observer of cached values.
 */
public class AttributeServiceSupport {
  private final ItemTracker myItemTracker;
  private final ItemResolver myItemResolver;
  private final ForestService myForestService;
  private final RowManager myRowManager;
  private final AttributePerformanceTracker myPerformanceTracker;
  private final SyncToolsFactory mySyncToolsFactory;
  private final AttributeProcessRegistry myAttributeProcessRegistry;
  private final ValueCacheObserver myValueCacheObserver = new ValueCacheObserver();
  /**
   * The protector reports new generations to the same observer the caches report to, so the
   * observer sees both kinds of change.
   */
  private final AttributeLoadingProtector myAttributeLoadingProtector = new AttributeLoadingProtector(myValueCacheObserver);
  @Nullable
  private volatile ValueCacheManager myValueCacheManager;

  public AttributeServiceSupport(ItemTracker itemTracker, ItemResolver itemResolver, ForestService forestService,
    RowManager rowManager, AttributePerformanceTracker performanceTracker, SyncToolsFactory syncToolsFactory,
    AttributeProcessRegistry attributeProcessRegistry)
  {
    myItemTracker = itemTracker;
    myItemResolver = itemResolver;
    myForestService = forestService;
    myRowManager = rowManager;
    myPerformanceTracker = performanceTracker;
    mySyncToolsFactory = syncToolsFactory;
    myAttributeProcessRegistry = attributeProcessRegistry;
  }

  @NotNull
  public ValueCacheManager getValueCacheManager() {
    // Read once into a local: the unlocked fast path then needs a single volatile read.
    ValueCacheManager manager = myValueCacheManager;
    if (manager == null) {
      synchronized (this) {
        // Read again under the lock, so two threads that both saw null still create only one
        // manager.
        manager = myValueCacheManager;
        if (manager == null) {
          myValueCacheManager = manager = new ValueCacheManager(new CacheEnv.ProductionEnv(), myItemTracker, myItemResolver,
            myForestService, myRowManager, myPerformanceTracker, mySyncToolsFactory, myAttributeProcessRegistry,
            myValueCacheObserver);
        }
      }
    }
    // Returns the local, which is never null here.
    return manager;
  }

  /** The value caches if a load has made them, else null. */
  @Nullable
  public ValueCacheManager getValueCacheManagerIfPresent() {
    return myValueCacheManager;
  }

  @NotNull
  public AttributeLoadingProtector getAttributeLoadingProtector() {
    return myAttributeLoadingProtector;
  }

  @NotNull
  public ValueCacheObserver getValueCacheObserver() {
    return myValueCacheObserver;
  }
}
