package com.almworks.jira.structure.api.sync;

import com.almworks.jira.structure.api.StructureComponents;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.ForestSource;
import com.almworks.jira.structure.api.item.ItemResolver;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.util.SyncLogger;
import com.almworks.jira.structure.api.util.MapObject;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the synchronizers: the descriptor, texts, parameters kept as maps, and the run pattern. A run
 * ({@link #sync} or {@link #resync}) calls {@link #doSync} or {@link #doResync}, which return what the run did as a
 * {@link SyncRunAuditEntry} ({@link #success} with the actions, or {@link #failure}); the entry is written to the
 * sync audit log as one action group.
 */
public abstract class AbstractSynchronizer implements StructureSynchronizer {
  private static final Logger logger = LoggerFactory.getLogger(AbstractSynchronizer.class);

  protected final StructureManager myStructureManager;
  protected final RowManager myRowManager;
  protected final ItemResolver myItemResolver;
  /**
   * Set by init after construction, not by the constructor. It is read and written only under this
   * object's lock.
   */
  private SynchronizerDescriptor myDescriptor;

  /**
   * The three managers are fetched once here. Subclasses reach them through the protected fields.
   */
  protected AbstractSynchronizer(StructureComponents components) {
    myStructureManager = components.getStructureManager();
    myRowManager = components.getRowManager();
    myItemResolver = components.getItemResolver();
  }

  /**
   * Synchronized together with getDescriptor so a descriptor set by one thread is seen by others.
   */
  public synchronized void init(SynchronizerDescriptor descriptor) {
    myDescriptor = descriptor;
  }

  @NotNull
  @Override
  public synchronized SynchronizerDescriptor getDescriptor() {
    return myDescriptor;
  }

  /**
   * Needs init() to have been called first.
   */
  protected String getText(String key, Object... parameters) {
    return getDescriptor().getI18nBean().getText(key, parameters);
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public boolean isAutosyncSupported() {
    return true;
  }

  @Override
  public boolean isDirectionSupported(@NotNull SyncDirection direction) {
    return true;
  }

  @Nullable
  @Override
  public String getConfigDescription(@Nullable Object parameters) {
    return null;
  }

  @NotNull
  @Override
  public List<String> getConfigDescriptionDetails(@Nullable Object parameters) {
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public List<String> getPossibleResyncEffects(@Nullable Object parameters) {
    return Collections.emptyList();
  }

  @Override
  public void addFormParameters(@Nullable Object parameters, @NotNull Map<String, Object> form) {
  }

  @Override
  public void addDefaultFormParameters(@NotNull Map<String, Object> form) {
  }

  /**
   * Parameters are kept as maps (built from the form), stored as JSON.
   */
  @Nullable
  @Override
  public String storeParameters(@Nullable Object parameters) throws StructureSynchronizerException {
    try {
      // Only IllegalArgumentException becomes the checked synchronizer exception. Other runtime
      // errors pass through unchanged.
      return StructureUtil.toJson(parameters);
    } catch (IllegalArgumentException e) {
      throw new StructureSynchronizerException("synchronizer " + getClass().getName() + " cannot store its parameters", e);
    }
  }

  @Nullable
  @Override
  public Object restoreParameters(@Nullable String stored) throws StructureSynchronizerException {
    // Not wrapped: whatever fromJson throws reaches the caller as is.
    return StructureUtil.fromJson(stored);
  }

  /**
   * Returns null both for null input and for a value that is not a map; the second case is also logged.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  protected Map<String, Object> castParameters(@Nullable Object parameters) {
    if (parameters == null) return null;
    // Only the top-level type is checked. Keys and values are cast unchecked, so a non-String key
    // shows up later as a ClassCastException.
    if (!(parameters instanceof Map)) {
      logger.warn(this + ": params of class " + parameters.getClass().getName() + " are not acceptable");
      return null;
    }
    return (Map<String, Object>) parameters;
  }

  @Nullable
  protected MapObject parametersAsMapObject(@Nullable Object parameters) {
    return MapObject.from(parameters);
  }

  @NotNull
  protected MapObject parametersAsNNMapObject(@Nullable Object parameters) {
    MapObject r = parametersAsMapObject(parameters);
    // MapObject.EMPTY replaces null, so callers need no null check.
    return r == null ? MapObject.EMPTY : r;
  }

  @Override
  public void sync(@NotNull SyncInstance instance, @Nullable IncrementalSyncData data, @NotNull ForestSource forestSource)
    throws StructureException
  {
    // doSync runs first, and the audit entry is written only after it returns. An exception thrown
    // by doSync therefore records nothing.
    record(instance, data, doSync(instance, data, forestSource));
  }

  @Override
  public void resync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource) throws StructureException {
    // A resync has no incremental data, so the audit description is built with null data.
    record(instance, null, doResync(instance, forestSource));
  }

  @NotNull
  protected abstract SyncRunAuditEntry doSync(@NotNull SyncInstance instance, @Nullable IncrementalSyncData data,
    @NotNull ForestSource forestSource) throws StructureException;

  @NotNull
  protected abstract SyncRunAuditEntry doResync(@NotNull SyncInstance instance, @NotNull ForestSource forestSource)
    throws StructureException;

  private void record(SyncInstance instance, @Nullable IncrementalSyncData data, @Nullable SyncRunAuditEntry entry) {
    // Nothing is written for a null entry.
    if (entry == null) return;
    // Looked up on every run. If there is no audit log component, nothing is recorded and the run
    // still completes.
    SyncAuditLog auditLog = ComponentAccessor.getOSGiComponentInstanceOfType(SyncAuditLog.class);
    // The audit log decides from the action list whether to write anything. The description is
    // built only when it will be written.
    if (auditLog == null || !auditLog.isActionGroupRecorded(entry.getActions())) return;
    MapObject description = SyncAuditLogHelper.createAuditLogEntryDescription(instance, data, entry.getDescription());
    auditLog.recordActions(instance, description, entry.getActions());
  }

  /** The run did its work; the actions (audit log entries) say what it changed. */
  @NotNull
  protected static SyncRunAuditEntry success(@Nullable List<?> actions) {
    // A null list gives no actions. Each element is kept if it is a MapObject or MapObject.from
    // turns it into one, and any other element is dropped silently.
    List<MapObject> r = new ArrayList<>();
    if (actions != null) {
      for (Object action : actions) {
        MapObject mo = action instanceof MapObject ? (MapObject) action : MapObject.from(action);
        if (mo != null) r.add(mo);
      }
    }
    // A null description marks success. Failures carry a description and no actions.
    return new SyncRunAuditEntry(null, r);
  }

  @NotNull
  protected static SyncRunAuditEntry failure(@Nullable String reason) {
    return failure(null, reason);
  }

  @NotNull
  protected static SyncRunAuditEntry failure(@Nullable Throwable cause, @Nullable String reason) {
    // Passing null actions gives the entry an empty action list.
    return new SyncRunAuditEntry(SyncAuditLogHelper.getFailureDescription(reason, cause), null);
  }

  protected boolean verifyStructureEditPermissions(long structureId) {
    // Logs through the logger returned by SyncLogger.get().
    return verifyStructureEditPermissions(structureId, SyncLogger.get());
  }

  /**
   * Checks the current user (the one the sync runs as) for the edit permission on the structure.
   */
  protected boolean verifyStructureEditPermissions(long structureId, @NotNull SyncLogger log) {
    // Checked for the current user. A refusal is logged as a warning with the structure id, and
    // false is returned rather than thrown.
    boolean r = myStructureManager.isAccessible(structureId, PermissionLevel.EDIT);
    if (!r) log.warn("cannot edit structure", structureId);
    return r;
  }

  /**
   * @return the issue in the row, or null if the row is missing, is not an issue or the issue is not visible
   */
  @Nullable
  protected Issue getIssueByRowId(long rowId) {
    try {
      // Only MissingRowException is caught. Other failures from the row manager or the resolver
      // reach the caller.
      return myItemResolver.resolveItem(myRowManager.getRow(rowId).getItemId(), Issue.class);
    } catch (MissingRowException e) {
      return null;
    }
  }

  /**
   * What a run did: a description (for a failed run, why) and the actions it took.
   */
  public static final class SyncRunAuditEntry {
    @Nullable private final Map<String, Object> myDescription;
    @NotNull private final List<MapObject> myActions;

    public SyncRunAuditEntry(@Nullable Map<String, Object> description, @Nullable List<MapObject> actions) {
      myDescription = description;
      // Null actions become an empty list. A given list is kept, not copied.
      myActions = actions == null ? Collections.emptyList() : actions;
    }

    @Nullable
    public Map<String, Object> getDescription() {
      return myDescription;
    }

    @NotNull
    public List<MapObject> getActions() {
      return myActions;
    }
  }
}
