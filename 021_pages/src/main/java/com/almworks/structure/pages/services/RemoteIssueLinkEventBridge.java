package com.almworks.structure.pages.services;

import com.almworks.structure.pages.ConfluencePageId;
import com.almworks.structure.pages.PagesLifecycleAwareComponent;
import com.almworks.structure.pages.settings.IntegrationSettingsManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.link.AbstractRemoteIssueLinkEvent;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells its listeners of the Confluence page whose remote issue links were created, changed or deleted
 * (the page is read from the link's global id); links to anything else are ignored.
 */
public class RemoteIssueLinkEventBridge extends PagesLifecycleAwareComponent {
  private static final Logger logger = LoggerFactory.getLogger(RemoteIssueLinkEventBridge.class);

  private final EventPublisher myEventPublisher;
  private final IntegrationSettingsManager mySettingsManager;
  /**
   * Copy-on-write so listeners can be added while an event is being delivered; each delivery walks
   * a snapshot.
   */
  private final List<PageChangeListener> myListeners = new CopyOnWriteArrayList<>();

  public RemoteIssueLinkEventBridge(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    EventPublisher eventPublisher, IntegrationSettingsManager settingsManager)
  {
    super(pluginAccessor, eventManager, "remote-issue-link-event-bridge");
    myEventPublisher = eventPublisher;
    mySettingsManager = settingsManager;
  }

  public void addListener(@NotNull PageChangeListener listener) {
    myListeners.add(listener);
  }

  @Override
  protected void startComponent() {
    // Events are heard only between start and stop, so a stopped component hears none.
    myEventPublisher.register(this);
  }

  @Override
  protected void stopComponent() {
    myEventPublisher.unregister(this);
  }

  @EventListener
  public void onRemoteIssueLinkEvent(AbstractRemoteIssueLinkEvent event) {
    String globalId = event.getGlobalId();
    // Links without a global id are skipped.
    if (globalId == null) return;
    ConfluencePageId pageId = ConfluencePageId.decodePageId(globalId, mySettingsManager);
    // Not a link it reads as a Confluence page.
    if (pageId == null) return;
    for (PageChangeListener listener : myListeners) {
      try {
        listener.update(pageId);
      } catch (RuntimeException e) {
        logger.warn("Listener failed on a change of " + pageId, e);
      }
    }
  }

  public interface PageChangeListener {
    void update(@NotNull ConfluencePageId pageId);
  }
}
