/*
 * Forwards issue-change reports to one StructureIssueListener. The listener is registered with the
 * event publisher on construction and unregistered from the Runnable passed to
 * StopListener.install. Both report methods walk the id list and notify the listener once per
 * entry, so a repeated id is notified repeatedly, and the request argument is not used.
 */
package com.almworks.jira.structure.services;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.util.StopListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.PluginEventManager;

import javax.servlet.ServletRequest;

public class EventPublisherEventBridge implements EventBridge {
  private final StructureIssueListener myIssueListener = new StructureIssueListener();

  public EventPublisherEventBridge(final EventPublisher eventPublisher, PluginEventManager pluginEventManager) {
    eventPublisher.register(myIssueListener);
    StopListener.install(pluginEventManager, "event-bridge", new Runnable() {
      @Override
      public void run() {
        eventPublisher.unregister(myIssueListener);
      }
    });
  }

  @Override
  public StructureIssueListener getIssueListener() {
    return myIssueListener;
  }

  @Override
  public void reportInterceptedIssuesChange(LongList ids, ServletRequest request) {
    nofityFromList(ids);
  }

  @Override
  public void reportUneventfulChanges(LongList issueIds) {
    nofityFromList(issueIds);
  }

  private void nofityFromList(LongList ids) {
    // A null list counts as no changes.
    if (ids == null) return;
    int size = ids.size();
    for (int i = 0; i < size; i++) {
      long issue = ids.get(i);
      myIssueListener.notifyIssueChanged(issue);
    }
  }
}
