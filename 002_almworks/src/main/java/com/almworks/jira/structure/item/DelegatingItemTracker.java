package com.almworks.jira.structure.item;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.item.ItemTypeRegistry;
import com.almworks.jira.structure.api.item.ItemVersionUpdate;
import com.almworks.jira.structure.api.pinger.Pinger;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.jira.structure.customfield.index.IndexMonitorManager;
import com.almworks.jira.structure.event.index.IssueReindexListener;
import com.almworks.jira.structure.event.index.IssueReindexTracker;
import com.almworks.jira.structure.statistics.StructureStatisticsManager;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StructureDatabaseProvider;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.jira.cluster.ClusterManager;

import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible to determine which implementation of {@link ItemTracker} is to be used.
 * <p>Possible options for {@link ItemTracker} implementations are:</p>
 * <ul>
 *     <li>{@link MemoryBasedItemTracker} - memory version used in Server environments</li>
 *     <li>{@link AOBasedItemTracker} - AO version which is used in DC environments when the asynchronous events queue is disabled</li>
 *     <li>{@link AOBasedThreadedItemTracker} - AO version which is used by default in DC environments for asynchronous events recording</li>
 *     <li>{@link ReindexAwareItemTracker} - memory version which is used by default in DC environments for reindex handling</li>
 * </ul>
 * <p>The method {@link DelegatingItemTracker#startComponent()} starts the threaded delegate, if any, and registers
 * the reindex listener.</p>
 */
public class DelegatingItemTracker extends LifecycleAwareComponent implements ItemTracker, ClearableItemTracker {

  private final IndexMonitorManager myIndexMonitorManager;
  private final IssueReindexTracker myIssueReindexTracker;

  private final ItemTracker myDelegate;
  private final IssueReindexListener myIssueReindexListener;

  public DelegatingItemTracker(
    final ItemTypeRegistry typeRegistry, final SyncToolsFactory syncTools,
    StructureDatabaseProvider databaseProvider, ClusterManager clusterManager, IssueReindexTracker issueReindexTracker,
    final AOHelper activeObjects, final IndexMonitorManager indexMonitorManager, final Pinger pinger,
    StructureStatisticsManager statisticsManager)
  {
    myIndexMonitorManager = indexMonitorManager;
    myIssueReindexTracker = issueReindexTracker;
    // The in-memory tracker is always built; outside Data Center it is the delegate itself, and in
    // Data Center it is fed by the remote tracker.
    final MemoryBasedItemTracker itemTracker = new MemoryBasedItemTracker();

    // use AO based ItemTracker only in Data Center environment
    if (CommonUtil.isDataCenter()) {
      final AOBasedItemTracker.ProductionEnv aoBasedItemTrackerProdEnv = new AOBasedItemTracker.ProductionEnv(
        clusterManager, syncTools);

      final RemoteChangesAwareItemTracker remoteTracker;

      // reindex monitor is used unless disabled by a dark feature
      if (DarkFeatures.getBoolean("structure.delegatingItemTracker.enableReindexMonitor", true)) {
        final ReindexAwareItemTracker reindexAwareItemTracker = new ReindexAwareItemTracker(
          ReindexAwareItemTracker.prodEnv(), itemTracker);
        remoteTracker = reindexAwareItemTracker;
        myIssueReindexListener = reindexAwareItemTracker;
      } else {
        myIssueReindexListener = itemTracker;
        // Wrapped so that remote changes are recorded straight into the in-memory tracker.
        remoteTracker = ItemTrackerUtil.toRemote(itemTracker);
      }

      // The threaded tracker must be started and stopped with this component; the plain one needs
      // neither.
      myDelegate = DarkFeatures.getBoolean("structure.delegatingItemTracker.enableAsyncEventsQueue", true) ?
        new AOBasedThreadedItemTracker(
          activeObjects, typeRegistry, syncTools, databaseProvider, remoteTracker, statisticsManager,
          pinger, aoBasedItemTrackerProdEnv) :
        new AOBasedItemTracker(activeObjects, typeRegistry, syncTools, databaseProvider, remoteTracker,
          aoBasedItemTrackerProdEnv);
    } else {
      myIssueReindexListener = itemTracker;
      myDelegate = itemTracker;
    }
  }

  @Override
  @NotNull
  public DataVersion getCurrentVersion() {
    return myDelegate.getCurrentVersion();
  }

  @Override
  @NotNull
  public ItemVersionUpdate getUpdate(@NotNull final DataVersion fromVersion) {
    return myDelegate.getUpdate(fromVersion);
  }

  @Override
  public void recordChange(final ItemIdentity id) {
    myDelegate.recordChange(id);
  }

  @Override
  public void recordChanges(final Iterable<ItemIdentity> ids) {
    myDelegate.recordChanges(ids);
  }

  @Override
  public void reset() {
    myDelegate.reset();
  }

  @Override
  protected void startComponent() throws Exception {
    if (myDelegate instanceof AOBasedThreadedItemTracker) {
      ((AOBasedThreadedItemTracker)myDelegate).start();
    }

    // Every branch of the constructor assigns the listener, so this check always passes.
    if (myIssueReindexListener != null) {
      // initialise the monitor in case its data is not yet actual
      myIndexMonitorManager.ensureIndexMonitor();
      myIssueReindexTracker.addListener(myIssueReindexListener);
    }
  }

  @Override
  protected void stopComponent() throws Exception {
    // Shutdown runs in the reverse order of startup: the listener is removed first, then the
    // threaded delegate is stopped.
    if (myIssueReindexListener != null) {
      myIssueReindexTracker.removeListener(myIssueReindexListener);
    }

    if (myDelegate instanceof AOBasedThreadedItemTracker) {
      ((AOBasedThreadedItemTracker)myDelegate).stop();
    }
  }

  ItemTracker getDelegate() {
    return myDelegate;
  }

  @Override
  public void cleanup() {
    // Only delegates that support cleanup are cleaned; for others this call does nothing.
    if (myDelegate instanceof ClearableItemTracker) {
      ((ClearableItemTracker)myDelegate).cleanup();
    }
  }
}
