/*
 * Contract for the performance audit: each onStart method returns an Entry that the caller
 * resolves when the operation ends, and getInfoTree returns the collected report. EMPTY_ENTRY
 * resolves to nothing and can be returned when nothing should be recorded. The caches and the sync
 * manager are supplied through the setters.
 */
package com.almworks.jira.structure.services.performance.audit;

import com.almworks.jira.structure.api2g.forest.ForestSpec;
import com.almworks.jira.structure.api2g.v2.ForestSource;
import com.almworks.jira.structure.services2g.sync.AOBasedSyncManager;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
import com.almworks.structure.commons.platform.Cache;

public interface PerformanceObserver {
  Entry EMPTY_ENTRY= new Entry() {
    @Override
    public void resolve() {
    }
  };

  void setCaches(
    @SuppressWarnings("TypeMayBeWeakened") Cache<ForestSpec, ForestSource> generalCache,
    @SuppressWarnings("TypeMayBeWeakened") Cache<ForestSpec, ForestSource> pinnedCache);

  PerformanceObserver setSyncManager(@SuppressWarnings("TypeMayBeWeakened") AOBasedSyncManager syncManager);

  Entry onStartForestUpdate(ForestSpec forestSpec, boolean isIncremental);

  Entry onStartSync(@SuppressWarnings("TypeMayBeWeakened") SyncInstanceData instanceData);

  NodeInfo getInfoTree();

  interface Entry {
    void resolve();
  }
}
