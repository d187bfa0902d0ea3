/*
 * Turns Jira remote-issue-link deletion events into item-tracker change records. While the
 * component is started, it is registered with the event publisher so that both the plain and the
 * UI delete events reach its listeners; stopping unregisters it. The event contents are never
 * inspected, and each deletion records one change against the aggregate ALL_REMOTE_ISSUE_LINKS
 * identity rather than against a specific link.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api2g.item.AuxiliaryIdentities;
import com.almworks.jira.structure.api2g.itemtracker.ItemTracker;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkDeleteEvent;
import com.atlassian.jira.event.issue.link.RemoteIssueLinkUIDeleteEvent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

public class RemoteIssueLinkEventBridge extends StructureLifecycleAwareComponent {
  private final EventPublisher myEventPublisher;
  private final ItemTracker myItemTracker;

  protected RemoteIssueLinkEventBridge(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    EventPublisher eventPublisher, ItemTracker itemTracker)
  {
    super(pluginAccessor, eventManager, "remote-issue-link-created-event-bridge", false);
    myEventPublisher = eventPublisher;
    myItemTracker = itemTracker;
  }

  @Override
  protected void startComponent() throws Exception {
    myEventPublisher.register(this);
  }

  @Override
  protected void stopComponent() {
    myEventPublisher.unregister(this);
  }

  @EventListener
  public void onRemoteIssueLinkDeleted(RemoteIssueLinkDeleteEvent event) {
    myItemTracker.recordChange(AuxiliaryIdentities.ALL_REMOTE_ISSUE_LINKS);
  }

  @EventListener
  public void onRemoteIssueLinkUIDeleted(RemoteIssueLinkUIDeleteEvent event) {
    // Handled identically to the plain delete event, so a deletion is recorded whichever of the
    // two events Jira publishes.
    myItemTracker.recordChange(AuxiliaryIdentities.ALL_REMOTE_ISSUE_LINKS);
  }
}
