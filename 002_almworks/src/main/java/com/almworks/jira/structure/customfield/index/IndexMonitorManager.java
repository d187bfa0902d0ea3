package com.almworks.jira.structure.customfield.index;

import com.almworks.jira.structure.event.index.IssueReindexTracker;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.atlassian.jira.issue.index.ReindexAllCompletedEvent;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.PluginEventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index monitor watches the host's index and tells the {@link IssueReindexTracker} when issues have been reindexed
 * (a full reindex done). It is set up on the first {@link #ensureIndexMonitor()} and taken down when the plug-in stops.
 */
public class IndexMonitorManager extends LifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(IndexMonitorManager.class);

  private final PluginEventManager myEventManager;
  private final IssueReindexTracker myIssueReindexTracker;
  private boolean myMonitoring;

  public IndexMonitorManager(PluginEventManager eventManager, IssueReindexTracker issueReindexTracker) {
    myEventManager = eventManager;
    myIssueReindexTracker = issueReindexTracker;
  }

  public synchronized void ensureIndexMonitor() {
    // Registers at most once while monitoring.
    if (myMonitoring) return;
    try {
      myEventManager.register(this);
      // Set only after registering succeeds, so a failed registration is tried again on the next
      // call.
      myMonitoring = true;
    } catch (Exception e) {
      logger.warn("cannot register the index monitor", e);
    }
  }

  @PluginEventListener
  public void onReindexCompleted(ReindexAllCompletedEvent event) {
    myIssueReindexTracker.fullReindexDone();
  }

  @Override
  protected void startComponent() {
  }

  @Override
  protected synchronized void stopComponent() {
    if (!myMonitoring) return;
    // Cleared before unregistering, so the next ensureIndexMonitor() registers again even if
    // unregistering fails.
    myMonitoring = false;
    try {
      myEventManager.unregister(this);
    } catch (Exception e) {
      logger.warn("cannot unregister the index monitor", e);
    }
  }
}
