/*
 * Adapts the Jira EventPublisher to the IssueEventBridge interface through one
 * StructureIssueListener. That listener is registered with the publisher on start and unregistered
 * on stop. Listeners added through this bridge are kept as its sub-listeners. Changes reported
 * directly through reportChanges or reportEvent go to the same listener's notifyIssueChanged, so
 * publisher events and directly reported changes take one path.
 */
package com.almworks.jira.structure.event;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueEventBridge;
import com.almworks.jira.structure.api.event.IssueListener;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeType;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.jira.structure.pinger.Pinger;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.link.RemoteIssueLinkManager;

public class EventPublisherIssueEventBridge extends LifecycleAwareComponent implements IssueEventBridge {
  private final StructureIssueListener myIssueListener;
  private final EventPublisher myEventPublisher;

  public EventPublisherIssueEventBridge(EventPublisher eventPublisher, RemoteIssueLinkManager remoteIssueLinkManager,
    Pinger pinger)
  {
    myEventPublisher = eventPublisher;
    myIssueListener = new StructureIssueListener(remoteIssueLinkManager, pinger);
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
    // A null listener is dropped here and never reaches the sub-listener collection.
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
    // A null list does nothing, and an empty list makes no calls.
    if (issueIds == null)
      return;
    // Each id is reported separately with the same change type. For example, a list of three ids
    // gives three notifyIssueChanged calls in list order.
    int size = issueIds.size();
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
