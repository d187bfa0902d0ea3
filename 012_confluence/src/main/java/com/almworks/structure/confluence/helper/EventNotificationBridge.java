/*
 * Turns Confluence, Crowd and OAuth platform events into Notification objects and records them
 * with the NotificationTracker. Each listener branches on the event's concrete type. Content edits
 * become PageChanged or SpaceChanged. Space creation, removal, archiving and permission changes
 * become SpaceVisibilityChanged, while page trash, restore and permission events become
 * PageVisibilityChanged. Token removal and user memberships become UserPermissionsChanged, and
 * group, nested-group, directory and global-permission changes fall back to
 * AllVisibilitiesChanged. Page creations and moves also flag the parent page, or the space if
 * there is no parent, because its children changed. The bridge registers with the event publisher
 * when constructed, records one AllVisibilitiesChanged in afterPropertiesSet, and unregisters in
 * destroy.
 */
package com.almworks.structure.confluence.helper;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.admin.GlobalPermissionsUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRestoreEvent;
import com.atlassian.confluence.event.events.content.page.PageTrashedEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.event.events.security.ContentPermissionEvent;
import com.atlassian.confluence.event.events.space.SpaceArchivedEvent;
import com.atlassian.confluence.event.events.space.SpaceEvent;
import com.atlassian.confluence.event.events.space.SpacePermissionsUpdateEvent;
import com.atlassian.confluence.event.events.space.SpaceUnArchivedEvent;
import com.atlassian.confluence.event.events.template.TemplateEvent;
import com.atlassian.confluence.event.events.template.TemplateRemoveEvent;
import com.atlassian.confluence.event.events.template.TemplateUpdateEvent;
import com.atlassian.confluence.event.events.types.Created;
import com.atlassian.confluence.event.events.types.Removed;
import com.atlassian.confluence.event.events.types.Updated;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.core.bean.EntityObject;
import com.atlassian.crowd.event.DirectoryEvent;
import com.atlassian.crowd.event.group.GroupCreatedEvent;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.event.group.GroupUpdatedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.oauth.event.TokenRemovedEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class EventNotificationBridge implements DisposableBean, InitializingBean {
  private static final Logger logger = LoggerFactory.getLogger(EventNotificationBridge.class);

  private final EventPublisher myEventPublisher;
  /**
   * The only output of this class: every listener ends, if at all, in a record call here.
   */
  private final NotificationTracker myNotificationTracker;

  public EventNotificationBridge(EventPublisher eventPublisher, NotificationTracker notificationTracker) {
    myEventPublisher = eventPublisher;
    myNotificationTracker = notificationTracker;
    // Registered during construction, so events can reach the listeners before afterPropertiesSet
    // has run.
    eventPublisher.register(this);
  }

  @Override
  public String toString() {
    return "Event-notification bridge";
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // on startup, any visibility may have changed since the last run
    myNotificationTracker.record(new Notification.AllVisibilitiesChanged());
  }

  @Override
  public void destroy() throws Exception {
    logger.warn(this + " stopping");
    myEventPublisher.unregister(this);
  }

  @EventListener
  public void onSpaceEvent(SpaceEvent e) {
    if (logger.isDebugEnabled())
      logger.debug(e.getClass().getSimpleName() + " " + e.getSpace().getKey());

    // The two checks are independent, so an event that matches both records both notifications.
    if (e instanceof Updated)
      myNotificationTracker.record(new Notification.SpaceChanged(e.getSpace().getKey()));

    // Created and Removed are marker types, so any space creation or removal event counts,
    // together with permission updates and archive-state changes.
    if (e instanceof SpacePermissionsUpdateEvent ||
      e instanceof Removed ||
      e instanceof Created ||
      e instanceof SpaceArchivedEvent ||
      e instanceof SpaceUnArchivedEvent)
      myNotificationTracker.record(new Notification.SpaceVisibilityChanged(e.getSpace().getKey()));
  }

  @EventListener
  public void onTemplateEvent(TemplateEvent e) {
    // Only remove and update events yield a template; any other template event leaves it null and
    // records nothing.
    PageTemplate template = null;
    if (e instanceof TemplateRemoveEvent)
      template = ((TemplateRemoveEvent) e).getTemplate();
    else if (e instanceof TemplateUpdateEvent) {
      // The new template is preferred, and the old one is used only when the new one is null.
      template = ((TemplateUpdateEvent) e).getNewTemplate();
      if (template == null)
        template = ((TemplateUpdateEvent) e).getOldTemplate();
    }
    // A template with a space flags that space; a template with no space flags all spaces.
    if (template != null && template.getSpace() != null)
      myNotificationTracker.record(new Notification.SpaceChanged(template.getSpace().getKey()));
    else if (template != null && template.getSpace() == null)
      myNotificationTracker.record(new Notification.AllSpacesChanged());
  }

  @EventListener
  public void onPageEvent(PageEvent e) {
    if (logger.isDebugEnabled())
      logger.debug(e.getClass().getSimpleName() + " " + e.getPage().getId());

    // Order matters: Created is tested first, and PageMoveEvent before Updated. A move event that
    // also implements Updated therefore goes to onPageMoved.
    if (e instanceof Created)
      onPageCreated(e);
    else if (e instanceof PageMoveEvent)
      onPageMoved((PageMoveEvent) e);
    else if (e instanceof Updated)
      onPageUpdated(e);
    else if (e instanceof PageTrashedEvent || e instanceof PageRestoreEvent)
      myNotificationTracker.record(new Notification.PageVisibilityChanged(e.getPage().getId()));
    // other permission-visibility-changing events are published via onPagePermissionChange
  }

  private void onPageCreated(PageEvent e) {
    // Records the new page, then its parent, or its space if it has no parent.
    Page page = e.getPage();
    myNotificationTracker.record(new Notification.PageChanged(page));
    recordPageParentChange(page.getParent(), page.getSpace());
  }

  private void onPageMoved(PageMoveEvent e) {
    Page page = e.getPage();
    Page newParent = e.getNewParentPage();
    // The page already sits in its new space, so the old space must come from the event.
    Space newSpace = page.getSpace();
    Page oldParent = e.getOldParentPage();
    Space oldSpace = e.getOldSpace();
    if (logger.isDebugEnabled())
      logger.debug(String.format("PageMoveEvent %d (%s, %s) -> (%s, %s)", page.getId(), idStr(newParent), idStr(newSpace), idStr(oldParent), idStr(oldSpace)));

    recordPageParentChange(newParent, newSpace);
    // Parents and spaces are compared by reference. Example: moving from parent A to the top level
    // of space T records SpaceChanged(T) and then PageChanged(A). Moving between the top levels of
    // spaces S and T records SpaceChanged(T) and then SpaceChanged(S). Under the same parent, only
    // that parent is recorded.
    if (oldParent != newParent || (newParent == null && oldSpace != newSpace)) // the old parent page or old space lost a child
      recordPageParentChange(oldParent, oldSpace);

    myNotificationTracker.record(new Notification.PageChanged(page));
  }

  private void onPageUpdated(PageEvent e) {
    myNotificationTracker.record(new Notification.PageChanged(e.getPage()));
  }

  /**
   * Records nothing when both arguments are null.
   */
  private void recordPageParentChange(@Nullable Page parent, @Nullable Space space) {
    if (parent != null) {
      myNotificationTracker.record(new Notification.PageChanged(parent));
    } else if (space != null) {
      myNotificationTracker.record(new Notification.SpaceChanged(space.getKey()));
    }
  }

  @EventListener
  public void onPagePermissionChange(ContentPermissionEvent e) {
    ContentEntityObject content = e.getContent();
    if (logger.isDebugEnabled())
      logger.debug("ContentPermissionEvent " + content.getClass().getSimpleName() + " " + content.getId());

    // Permission changes on content other than a Page are logged but record nothing.
    if (content instanceof Page)
      myNotificationTracker.record(new Notification.PageVisibilityChanged(content.getId()));
  }

  @EventListener
  public void onTokenRemoved(TokenRemovedEvent e) {
    logger.debug("TokenRemoved");
    // The username is passed as given, and UserPermissionsChanged accepts null.
    myNotificationTracker.record(new Notification.UserPermissionsChanged(e.getUsername()));
  }

  @EventListener
  public void onGroupMembershipCreated(GroupMembershipCreatedEvent e) {
    logger.debug("GroupMembershipCreated");
    String entityName = e.getEntityName();
    // A user joining a group affects only that user. A group joining a group affects everyone, so
    // all visibilities are flagged. Other membership types record nothing.
    if (e.getMembershipType() == MembershipType.GROUP_USER)
      myNotificationTracker.record(new Notification.UserPermissionsChanged(entityName));
    else if (e.getMembershipType() == MembershipType.GROUP_GROUP) {
      // todo: need to collect transitive group-user members somewhere, then just notify about them  
      myNotificationTracker.record(new Notification.AllVisibilitiesChanged());
    }
  }

  @EventListener
  public void onGroupMembershipDeleted(GroupMembershipDeletedEvent e) {
    logger.debug("GroupMembershipDeleted");
    String entityName = e.getEntityName();
    if (e.getMembershipType() == MembershipType.GROUP_USER)
      myNotificationTracker.record(new Notification.UserPermissionsChanged(entityName));
    else if (e.getMembershipType() == MembershipType.GROUP_GROUP) {
      // todo: similar to onGroupMembershipCreated  
      myNotificationTracker.record(new Notification.AllVisibilitiesChanged());
    }
  }

  /**
   * Only group create, update and delete events record anything; other directory events are only
   * logged at debug.
   */
  @EventListener
  public void onDirectoryEvent(DirectoryEvent e) {
    if (logger.isDebugEnabled())
      logger.debug(e.getClass().getSimpleName());

    // todo: similar to GroupMembershipDeletedEvent, little scope  
    if (e instanceof GroupCreatedEvent || e instanceof GroupUpdatedEvent || e instanceof GroupDeletedEvent)
      myNotificationTracker.record(new Notification.AllVisibilitiesChanged());
  }

  @EventListener
  public void onGlobalPermissionsUpdated(GlobalPermissionsUpdateEvent e) {
    logger.debug("GlobalPermissionsUpdate");
    // Global permissions can affect any page, so all visibilities are flagged.
    myNotificationTracker.record(new Notification.AllVisibilitiesChanged());
  }

  @EventListener
  public void onLabelEvent(LabelEvent e) {
    // getPageId gives 0 for anything that is not a Page, and 0 means the event is skipped.
    long pageId = getPageId(e.getLabelled());
    if (logger.isDebugEnabled())
      logger.debug(e.getClass().getSimpleName() + " " + e.getLabelled().getClass().getSimpleName() + " " + pageId);
    if (pageId == 0)  // labels can be applied to many different things, not just pages
      return;

    // Only label additions and removals mark the page as changed; other label events are ignored.
    if (e instanceof LabelAddEvent || e instanceof LabelRemoveEvent)
      myNotificationTracker.record(new Notification.PageChanged(pageId));
  }

  /**
   * Returns 0 for any non-Page object, including null.
   */
  private static long getPageId(Object o) {
    if (o instanceof Page)
      return ((Page)o).getId();
    else
      return 0;
  }

  /**
   * Lets the debug line print "null" for a missing parent or space instead of failing.
   */
  private static String idStr(@Nullable EntityObject o) {
    return o == null ? "null" : String.valueOf(o.getId());
  }
}
