/*
 * Adapts the host's EventPublisher to the plugin's IssueEventBridge. On start it registers one
 * StructureIssueListener with the publisher, and on stop it unregisters it. Other components
 * attach their IssueListeners to that listener as sublisteners. Changes reported directly through
 * reportChanges or reportEvent go to the same listener, so sublisteners receive publisher events
 * and directly reported changes through one path.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.jira.structure.util.LifecycleAwareComponent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

public class EventPublisherIssueEventBridge extends LifecycleAwareComponent implements IssueEventBridge {
  private final StructureIssueListener myIssueListener = new StructureIssueListener();
  private final EventPublisher myEventPublisher;

  public EventPublisherIssueEventBridge(EventPublisher eventPublisher, PluginEventManager pluginEventManager, PluginAccessor pluginAccessor) {
    super(pluginAccessor, pluginEventManager, "event-bridge");
    myEventPublisher = eventPublisher;
  }

  @Override
  protected void startComponent() {
    myEventPublisher.register(myIssueListener);
  }

  @Override
  protected void stopComponent() {
    myEventPublisher.unregister(myIssueListener);
  }

  @Override
  public void addListener(IssueListener listener) {
    // Null listeners are ignored here; removeListener passes its argument on without this check.
    if (listener == null)
      return;
    myIssueListener.addSublistener(listener);
  }

  @Override
  public void removeListener(IssueListener listener) {
    myIssueListener.removeSublistener(listener);
  }

  @Override
  public void reportChanges(LongList issueIds, JiraChangeType eventType) {
    if (issueIds == null)
      return;
    int size = issueIds.size();
    // Each issue ID is delivered as its own notification with the same change type; a null list
    // reports nothing.
    for (int i = 0; i < size; i++) {
      long issue = issueIds.get(i);
      myIssueListener.notifyIssueChanged(issue, eventType);
    }
  }

  @Override
  public void reportEvent(JiraChangeEvent event) {
    if (event != null)
      myIssueListener.notifyIssueChanged(event);
  }
}
