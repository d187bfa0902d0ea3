/*
 * Turns Jira platform events, sprint events and several add-on events into ItemTracker change
 * records, so that cached items for versions, projects, categories, components, sprints, issue
 * types, priorities, permissions and issues are refreshed. Two event kinds act more broadly:
 * custom field events clear all caches, and project deletion or archiving resets the tracker. The
 * component registers one catch-all listener on start and unregisters it on stop. handle
 * dispatches through an if/else chain, using instanceof for types on the classpath and class-name
 * string comparison for add-on events. The sprint id of the analytics event is read reflectively
 * through a Method cached in a volatile field.
 */
package com.almworks.jira.structure.event;

import com.almworks.jira.structure.api.cache.StructureCacheHelper;
import com.almworks.jira.structure.api.item.AuxiliaryIdentities;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.integration.insight.InsightUtils;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.tempo.TempoIntegration;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventListenerRegistrar;
import com.atlassian.greenhopper.api.events.sprint.SprintEvent;
import com.atlassian.jira.event.ProjectDeletedEvent;
import com.atlassian.jira.event.ProjectRelatedEvent;
import com.atlassian.jira.event.bc.project.component.AbstractProjectComponentEvent;
import com.atlassian.jira.event.config.AbstractIssueTypeEvent;
import com.atlassian.jira.event.fields.PriorityDeletedEvent;
import com.atlassian.jira.event.fields.PriorityEditedEvent;
import com.atlassian.jira.event.issue.IssuesArchivedEvent;
import com.atlassian.jira.event.issue.field.AbstractCustomFieldEvent;
import com.atlassian.jira.event.permission.GlobalPermissionAddedEvent;
import com.atlassian.jira.event.permission.PermissionAddedEvent;
import com.atlassian.jira.event.project.AbstractVersionEvent;
import com.atlassian.jira.event.project.ProjectArchivedEvent;
import com.atlassian.jira.event.project.ProjectCategoryUpdateEvent;
import com.atlassian.jira.event.project.VersionUpdatedEvent;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.permission.management.events.SuccessfulPermissionSchemeRevokeEvent;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StructureEventBridge extends LifecycleAwareComponent {
  private static final Logger log = LoggerFactory.getLogger(StructureEventBridge.class);

  private static final String SPRINT_UPDATED_ANALYTICS_EVENT_CLASS = "com.atlassian.greenhopper.analytics.SprintUpdatedAnalyticsEvent";
  private static final String SPRINT_EVENTS_PACKAGE = "com.atlassian.greenhopper.api.events.sprint";

  private final ItemTracker myItemTracker;
  private final EventListenerRegistrar myRegistrar;
  private final StructureCacheHelper myCacheHelper;
  private final TempoIntegration myTempoIntegration;
  /**
   * Has three states: null means the lookup has not been tried yet, empty means getSprintId was
   * not found, and present holds the Method. Volatile makes a value stored while handling one
   * event visible to other threads.
   */
  private volatile Optional<Method> myGetSprintIdMethodCache;

  public StructureEventBridge(ItemTracker itemTracker, EventListenerRegistrar registrar,
      StructureCacheHelper cacheHelper, TempoIntegration tempoIntegration)
  {
    myItemTracker = itemTracker;
    myRegistrar = registrar;
    myCacheHelper = cacheHelper;
    myTempoIntegration = tempoIntegration;
  }

  @Override
  protected void startComponent() {
    myRegistrar.register(this);
  }

  @Override
  protected void stopComponent() {
    myRegistrar.unregister(this);
  }

  @EventListener
  public void handle(Object event) {
    // Branches are tested top to bottom and only the first one that matches acts.
    if (event instanceof AbstractVersionEvent) {
      AbstractVersionEvent versionEvent = (AbstractVersionEvent) event;
      Version version = versionEvent.getVersion();
      if (version == null)
        return;
      // The capacity covers at most three identities: the version id, its current name and, for
      // updates, its original name.
      List<ItemIdentity> changes = new ArrayList<>(3);
      if (version.getId() != null)
        changes.add(CoreIdentities.version(version));
      if (StringUtils.isNotBlank(version.getName()))
        changes.add(CoreIdentities.versionName(version));
      // For a rename from "1.0" to "1.1", the version id, the name "1.1" and the name "1.0" are
      // all recorded, so items keyed by either name are refreshed.
      if (event instanceof VersionUpdatedEvent) {
        Version original = ((VersionUpdatedEvent) versionEvent).getOriginalVersion();
        if (original != null && StringUtils.isNotBlank(original.getName()))
          changes.add(CoreIdentities.versionName(original));
      }
      if (!changes.isEmpty())
        myItemTracker.recordChanges(changes);
    } else if (event instanceof AbstractCustomFieldEvent) {
      // A custom field change is not tied to one item, so every structure cache on every node is
      // cleared.
      myCacheHelper.clearAllStructureCachesOnAllNodes();
    } else if (event instanceof ProjectRelatedEvent) {
      //CHECKSTYLE.OFF: AvoidInstanceOf
      if (event instanceof ProjectDeletedEvent || event instanceof ProjectArchivedEvent) {
        // Deleting or archiving a project resets the whole tracker instead of recording the single
        // project identity.
        myItemTracker.reset();
      } else {
        myItemTracker.recordChange(CoreIdentities.project(((ProjectRelatedEvent) event).getProject()));
      }
      //CHECKSTYLE.ON: AvoidInstanceOf
    }
    else if (event instanceof IssuesArchivedEvent) {
      Collection<Long> archivedIssueIds = ((IssuesArchivedEvent) event).getIssueIds();

      // Every reported issue id is recorded; empty batches
      // record nothing here.
      if (archivedIssueIds != null && !archivedIssueIds.isEmpty()) {
        archivedIssueIds.forEach(issueId -> myItemTracker.recordChange(CoreIdentities.issue(issueId)));
      }
    }
    else if (event instanceof ProjectCategoryUpdateEvent) {
      ProjectCategoryUpdateEvent pcue = (ProjectCategoryUpdateEvent) event;
      processProjectCategoryEvent(pcue.getOldProjectCategory(), pcue.getNewProjectCategory());
    }
    else if (event instanceof AbstractProjectComponentEvent) {
      myItemTracker.recordChange(CoreIdentities.component(((AbstractProjectComponentEvent) event).getProjectComponent()));
    }
    else if (shouldHandleSprintEvent(event)) {
      // The cast is safe only because shouldHandleSprintEvent has already confirmed that the event
      // is a SprintEvent.
      myItemTracker.recordChange(CoreIdentities.sprint(((SprintEvent) event).getSprint().getId()));
    }
    else if (event.getClass().getName().equals(SPRINT_UPDATED_ANALYTICS_EVENT_CLASS)) {
      Long sprintId = getUpdatedSprintId(event);
      if(sprintId != null) {
        myItemTracker.recordChange(CoreIdentities.sprint(sprintId));
      }
    }
    else if (event.getClass().getName().equals("com.tempoplugin.workattribute.api.event.WorkAttributeDeletedEvent")) {
      // Extracting the attribute id is delegated. A null id means nothing is recorded.
      String workAttributeId = myTempoIntegration.getWorkAttributeId(event);
      if (workAttributeId != null) {
        myItemTracker.recordChange(AuxiliaryIdentities.tempoWorkAttribute(workAttributeId));
      }
    }
    else if (event.getClass().getName().equals("com.tempoplugin.pgp.event.PermissionGroupChanged") || event.getClass().getName().equals("com.tempoplugin.team.api.event.MembershipUpdateEvent")) {
      // Tempo team permission changes are recorded with a wildcard
      myItemTracker.recordChange(AuxiliaryIdentities.tempoTeamPermissions("*"));
    }
    else if (event instanceof AbstractIssueTypeEvent) {
      IssueType issueType = ((AbstractIssueTypeEvent) event).getIssueType();
      if (issueType != null) {
        myItemTracker.recordChange(CoreIdentities.issueType(issueType));
      }
    }
    else if (event instanceof PriorityDeletedEvent) {
      Priority priority = ((PriorityDeletedEvent) event).getPriority();
      if (priority != null) {
        myItemTracker.recordChange(CoreIdentities.priority(priority));
      }
    }
    else if (event instanceof PriorityEditedEvent) {
      // An edited priority is recorded under its original state, taken from getOriginalPriority.
      Priority priority = ((PriorityEditedEvent) event).getOriginalPriority();
      if (priority != null) {
        myItemTracker.recordChange(CoreIdentities.priority(priority));
      }
    }
    else if (event instanceof GlobalPermissionAddedEvent) {
      String key = ((GlobalPermissionAddedEvent) event).getGlobalPermissionType().getKey();
      myItemTracker.recordChange(AuxiliaryIdentities.globalPermission(key));
    }
    else if (event instanceof PermissionAddedEvent) {
      Object entityTypeId = ((PermissionAddedEvent) event).getEntityTypeId();
      // Only project-permission entity types are recorded, and any other entity type id is
      // ignored.
      if (entityTypeId instanceof ProjectPermissionKey) {
        String key = ((ProjectPermissionKey) entityTypeId).permissionKey();
        myItemTracker.recordChange(AuxiliaryIdentities.projectPermission(key));
      }
    }
    else if (event instanceof SuccessfulPermissionSchemeRevokeEvent) {
      String key = ((SuccessfulPermissionSchemeRevokeEvent) event).getPermissionKey();
      myItemTracker.recordChange(AuxiliaryIdentities.projectPermission(key));
    } else if (event.getClass().getSuperclass().getName().equals("com.tempoplugin.planner.api.event.AllocationEvent")) {
      Long id = myTempoIntegration.getIssueIdFromAllocationEvent(event);
      if (id != null) {
        myItemTracker.recordChange(CoreIdentities.issue(id));
      }
    }
    else if (event.getClass().getName().equals("com.riadalabs.jira.plugins.insight.services.events.objects.event.InsightObjectUpdatedEvent")) {
      Integer id = InsightUtils.INSTANCE.getObjectIdFromUpdatedEvent(event);
      if (id != null) {
        myItemTracker.recordChange(CoreIdentities.insightObject(id));
      }
    }
  }

  private boolean shouldHandleSprintEvent(Object event) {
    try {
      // The && short-circuit means the SprintEvent instanceof is evaluated only for classes in the
      // sprint package. If that type cannot be linked, the LinkageError is caught and the event is
      // treated as not a sprint event.
      return event.getClass().getName().startsWith(SPRINT_EVENTS_PACKAGE) && event instanceof SprintEvent;
    } catch (Exception | LinkageError e) {
      log.debug("Unknown sprint event super class", e);
      return false;
    }
  }

  private void processProjectCategoryEvent(ProjectCategory oldPc, ProjectCategory newPc) {
    // For categories 10 to 10, one record is made. For 10 to 20, two are made. For none to 20,
    // only 20 is recorded, and when both sides are null nothing is recorded.
    Long oldPcId = oldPc != null ? oldPc.getId() : null;
    Long newPcId = newPc != null ? newPc.getId() : null;
    // same category on both sides is recorded once
    if (oldPcId != null && oldPcId.equals(newPcId)) {
     myItemTracker.recordChange(CoreIdentities.projectCategory(oldPcId));
    } else {
      if (oldPcId != null) {
        myItemTracker.recordChange(CoreIdentities.projectCategory(oldPcId));
      }
      if (newPcId != null) {
        myItemTracker.recordChange(CoreIdentities.projectCategory(newPcId));
      }
    }
  }

  private Long getUpdatedSprintId(Object event) {
    assert SPRINT_UPDATED_ANALYTICS_EVENT_CLASS.equals(event.getClass().getName()) : event.getClass().getName();

    Class<?> eventClass = event.getClass();

    // The Method is looked up from the first event's class and reused for later events. A failed
    // lookup is cached as empty, so it is not retried.
    if(myGetSprintIdMethodCache == null) {
      try {
        myGetSprintIdMethodCache = Optional.of(eventClass.getMethod("getSprintId"));
      } catch (NoSuchMethodException e) {
        log.debug("Unable to get sprint id from analytics event", e);
        myGetSprintIdMethodCache = Optional.empty();
      }
    }

    try {
      // A null return from the method gives null. A non-Long result raises ClassCastException,
      // which is caught below and also gives null.
      return myGetSprintIdMethodCache.isPresent() ? (Long) (myGetSprintIdMethodCache.get().invoke(event)) : null;
    } catch (IllegalAccessException | InvocationTargetException | ClassCastException | LinkageError e) {
      log.debug("Unable to get issue ids from archived event", e);
      return null;
    }
  }
}
