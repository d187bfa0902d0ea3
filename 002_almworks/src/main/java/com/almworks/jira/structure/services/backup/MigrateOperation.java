/*
 * Applies a backup file to the local instance, for the structures chosen in setParams. The
 * BackupXMLReader is built with this object, and the process* methods receive what it reads.
 * Structures are restored first, and each backup ID is mapped to its new local ID in
 * myLocalStructureIds. Synchronizers, favorites, history, view settings, perspectives and the
 * getters look up that map, so anything whose structure was not restored is dropped. View settings
 * also need the view IDs recorded by processViews. Every backend write goes through safeExecute.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.StructureFavoriteManager;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.history.HistoryEntry;
import com.almworks.jira.structure.services.PerspectiveBean;
import com.almworks.jira.structure.services.PerspectiveManager;
import com.almworks.jira.structure.services.StructureBackend;
import com.almworks.jira.structure.services.StructureBackendManager;
import com.almworks.jira.structure.services.StructureBackendOperation;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Reads the selected structures from a backup and fixes up references like synchronizers */
public class MigrateOperation extends AbstractRestoreOperation {
  private final IssueManager myIssueManager;
  private final PermissionResolver myResolver;
  private final BulkIssueProjectResolver myProjectResolver;
  private BackupXMLReader myMigrateReader;
  /**
   * Backup structure ID to the wanted local ID; a null or zero value means the structure is
   * restored under a new ID, and the key set is what the reader is told to read.
   */
  private Map<Long, Long> mySelectedStructures;
  /**
   * Backup structure ID to the ID returned by restoreStructure; the later steps use it to rewrite
   * every structure reference.
   */
  private final Map<Long, Long> myLocalStructureIds = new HashMap<Long, Long>();
  /**
   * Backup synchronizer instance ID to the restored ID, used when history entries are rewritten.
   */
  private final Map<Long, Long> myLocalSynchronizerIds = new HashMap<Long, Long>();
  /**
   * Old view ID to new view ID as returned by restoreViews; processViewSettings needs it filled
   * first.
   */
  private final Map<Long, Long> myLocalViewIds = new HashMap<Long, Long>();
  private final Map<Long, Long> myChangedPerspectiveIds = new HashMap<Long, Long>();
  /**
   * Structures with no target ID, keyed by backup ID, held until afterStructuresRead.
   */
  private final Map<Long, StructureBackend.FullStructureData> myPostponedStructures = new HashMap<Long, StructureBackend.FullStructureData>();
  /**
   * User from setParams, who becomes the owner when the backup owner cannot be used.
   */
  private PermissionSubject.JiraUser myCaller;

  public MigrateOperation(IssueManager issueManager, StructureBackendManager backendManager, StructureSyncManager syncManager,
    StructureManager structureManager, UserManager userManager, StructureFavoriteManager favoriteManager,
    StructureViewManager viewManager, PerspectiveManager perspectiveManager)
  {
    super(structureManager, syncManager, favoriteManager, viewManager, backendManager, perspectiveManager);
    myIssueManager = issueManager;
    myResolver = new PermissionResolver(userManager);
    // Caching resolver passed to restoreHistoryEntry for every history entry in the run.
    myProjectResolver = new BasicIssueProjectCachingResolver(issueManager);
  }

  public String toString() {
    return "[Structure Migration]";
  }

  /**
   * Must run before checkBackupFile or migrate, as both use the reader built here. readPermissions
   * controls both structure and view permissions.
   */
  public MigrateOperation setParams(File file,
    boolean readPermissions, boolean readSynchronizers, boolean readHistories, boolean readFavorites,
    boolean readViews, boolean readViewAssociations, boolean readPerspectives,
    HashMap<Long, Long> selectedStructures, String userKey)
  {
    mySelectedStructures = selectedStructures;
    myMigrateReader = new BackupXMLReader(file, this, logger)
      .setSelectedStructureIds(mySelectedStructures.keySet())
      .setReadPermissions(readPermissions)
      .setReadSynchronizers(readSynchronizers)
      .setReadHistories(readHistories)
      .setReadFavorites(readFavorites)
      .setReadViews(readViews)
      .setReadViewPermissions(readPermissions)
      .setReadViewsAssociations(readViewAssociations)
      .setReadPerspectives(readPerspectives)
    ;

    myCaller = new PermissionSubject.JiraUser(userKey);
    return this;
  }

  public void checkBackupFile() throws IOException {
    myMigrateReader.checkBackupFile();
  }

  /**
   * The reader's read() drives all the process* calls, so every ID map is filled during this call.
   */
  public void migrate() throws IOException {
    logger.info(this + " migration started");
    myMigrateReader.read();
  }

  public void processProperties(Map<String, String> properties, Map<String, String> largeProperties) {}

  /**
   * With selection {5→12}, structure 12 is deleted and then restored with the backup data, and 5
   * maps to the returned ID. With {7→0}, the converted ID is null, so the structure waits for
   * afterStructuresRead.
   */
  public void processStructure(StructureBackend.FullStructureData data, Set<String> projectKeys) {
    // Taken before convertStructureData, which overwrites the bean's ID with the target ID.
    Long receivedStructureId = data.structure.getId();
    convertStructureData(data);
    Long structureToReplace = data.structure.getId();
    if (structureToReplace == null) {
      // save this structure later, after replace resolution is complete
      myPostponedStructures.put(receivedStructureId, data);
      return;
    }

    deleteOldStructure(structureToReplace);
    saveStructure(receivedStructureId, data);
  }

  /**
   * The mapping is stored only after restoreStructure returns, so a failed restore leaves the
   * structure out of myLocalStructureIds and its synchronizers, favorites and history are skipped.
   */
  private void saveStructure(final Long receivedStructureId, final StructureBackend.FullStructureData convertedData) {
    String name = "structure " + receivedStructureId + " - " + convertedData.structure.getName();
    safeExecute(name, new StructureBackendOperation<Object>() {
      public Object operation(StructureBackend backend) throws DataAccessException {
        long newId = backend.restoreStructure(convertedData);
        myLocalStructureIds.put(receivedStructureId, newId);
        return null;
      }
    });
  }

  private void deleteOldStructure(final Long id) {
    String name = "deleting existing structure " + id + " (if it exists)";
    logger.info(this + " " + name);
    safeExecute(name, new StructureBackendOperation<Object>() {
      public Object operation(StructureBackend backend) throws DataAccessException {
        backend.deleteStructure(id, true);
        return null;
      }
    });
  }

  /**
   * Changes the bean in place: the ID becomes the selected target or null, the owner falls back to
   * the caller, and permissions become null when resolvePermissions returns false.
   */
  private void convertStructureData(StructureBackend.FullStructureData data) {
    final StructureBean bean = data.structure;
    Long receivedId = bean.getId();
    Long newId = mySelectedStructures.get(receivedId);
    if (newId == null || newId == 0)
      bean.setId(null);
    else
      bean.setId(newId);

    PermissionSubject owner = bean.getOwner();
    // A JiraUser owner stays only if resolveUser accepts the key; any other kind of owner is
    // replaced by the caller.
    if (owner instanceof PermissionSubject.JiraUser) {
      String userKey = ((PermissionSubject.JiraUser) owner).getUserKey();
      if (!myResolver.resolveUser(userKey))
        bean.setOwner(myCaller);
    } else
      bean.setOwner(myCaller);

    if (!myResolver.resolvePermissions(bean.getPermissions()))
      bean.setPermissions(null);
  }

  /**
   * Runs after all replacing deletes, so new structures are created last. Their order follows
   * HashMap iteration and is not fixed.
   */
  public void afterStructuresRead() {
    for (Map.Entry<Long, StructureBackend.FullStructureData> e : myPostponedStructures.entrySet()) {
      saveStructure(e.getKey(), e.getValue());
    }
  }

  /**
   * A synchronizer is skipped when its user cannot be resolved or its structure was not restored.
   */
  public void processSynchronizers(List<SynchronizerDefinition> synchronizers) {
    for (final SynchronizerDefinition definition : synchronizers) {
      // Read before convertSynchronizer sets the instance ID to zero, so the map key stays the
      // backup ID.
      final long receivedId = definition.getInstanceId();
      if (!myResolver.resolveUser(definition.getUserKey())) // resolve synch user
        continue;
      if (!convertSynchronizer(definition))
        continue;

      String name = "synchronizer for structure " + receivedId + " (structure " + definition.getStructureId() + ", module " + definition.getModuleKey() + ")";
      safeExecute(name, new StructureBackendOperation<Object>() {
        @Override
        public Object operation(StructureBackend backend) throws DataAccessException {
          long newId = backend.restoreSynchronizer(definition);
          myLocalSynchronizerIds.put(receivedId, newId);
          return null;
        }
      });
    }
  }

  /**
   * For structure 5 mapped to 12, the definition gets instance ID 0 and structure ID 12, and true
   * is returned. An unmapped structure returns false with a warning and leaves the definition as
   * it is.
   */
  private boolean convertSynchronizer(SynchronizerDefinition definition) {
    long structureId = definition.getStructureId();
    Long newStructureId = myLocalStructureIds.get(structureId);
    if (newStructureId == null) {
      logger.warn("no resolved structure for synchronizer " + definition.getInstanceId() + " (structureId " + structureId + ")");
      return false;
    }

    definition.setInstanceId(0);
    definition.setStructureId(newStructureId);
    return true;
  }

  /**
   * Rewrites each resolved user's list in the given map through setValue, dropping IDs of
   * structures that were not restored. Then the whole map goes to restoreFavorites in one call.
   */
  public void processFavorites(final Map<String, LongList> favorites) {
    for (Map.Entry<String, LongList> e : favorites.entrySet()) {
      if (!myResolver.resolveUser(e.getKey()))
        continue;
      
      LongList userFavs = e.getValue();
      WritableLongList newUserFavs = new LongArray(userFavs.size());
      for (LongIterator li : userFavs) {
        long structureId = li.value();
        Long newStructureId = myLocalStructureIds.get(structureId);
        if (newStructureId == null) {
          logger.debug("problem setting favorite status: structureId " + structureId + " not found in the resolution map");
          continue;
        }
        newUserFavs.add(newStructureId);
      }
      e.setValue(newUserFavs);
    }

    safeExecute("favorites", new StructureBackendOperation<Void>() {
      public Void operation(StructureBackend backend) throws DataAccessException {
        backend.restoreFavorites(favorites);
        return null;
      }
    });
  }

  /**
   * All entries are written in one backend operation. A failure on a single entry is logged and
   * skipped, so the rest are still written.
   */
  public void processHistoryEntries(final List<HistoryEntry> entries) {
    String name = "history entries";
    safeExecute(name, new StructureBackendOperation<Object>() {
      public Object operation(StructureBackend backend) throws DataAccessException {
        for (HistoryEntry entry : entries) {
          HistoryEntry convertedEntry = convertHistoryEntry(entry);
          if (convertedEntry == null)
            continue;

          try {
            backend.restoreHistoryEntry(convertedEntry, myProjectResolver);
          } catch (Exception e) {
            logger.warn("cannot migrate history entry (structure " + entry.structure + ", version " + entry.version + ")");
          }
        }
        return null;
      }
    });
  }

  /**
   * Returns null when the entry has structure 0 or its structure was not restored. Example:
   * structure 5 and synchronizer 3, with 5→12 and 3→40, give an entry for structure 12 and
   * synchronizer 40, with every other field copied.
   */
  private HistoryEntry convertHistoryEntry(HistoryEntry entry) {
    Long newStructureId = (entry.structure == 0) ? null : myLocalStructureIds.get(entry.structure);
    if (newStructureId == null)
      return null;

    long newSynchronizerId = (entry.synchronizer == 0) ? 0 : Util.nnl(myLocalSynchronizerIds.get(entry.synchronizer));

    return new HistoryEntry(
      newStructureId, entry.version, entry.userKey,
      newSynchronizerId,
      entry.timestamp, entry.type, entry.forest,
      entry.pathFrom, entry.afterFrom, entry.pathTo, entry.afterTo, entry.moveDirection);
  }

  /**
   * The backup issueId is not used; the issue is found by key. It returns 0 when the key is null,
   * no issue has that key, or the issue has no ID.
   */
  public long resolveIssue(long issueId, String key) {
    if (key == null)
      return 0;
    MutableIssue issueObject = myIssueManager.getIssueObject(key);
    if (issueObject == null)
      return 0;
    Long id = issueObject.getId();
    return id == null ? 0 : id;
  }

  /**
   * Must run before processViewSettings; a null result from restoreViews adds no view IDs.
   */
  public void processViews(final List<StructureViewBean.Builder> views) {
    safeExecute("views", new StructureBackendOperation<Void>() {
      public Void operation(StructureBackend backend) throws DataAccessException {
        Map<Long, Long> r = backend.restoreViews(views, true);
        if (r != null)
          myLocalViewIds.putAll(r);
        return null;
      }
    });
  }

  public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    final Map<Long, ViewSettings.Builder> map = convertViewSettings(viewSettings);
    safeExecute("viewAssociations", new StructureBackendOperation<Void>() {
      public Void operation(StructureBackend backend) throws DataAccessException {
        backend.restoreViewAssociations(map);
        return null;
      }
    });
  }

  /**
   * Builds a new map keyed by local structure ID and edits the builders in place. It skips
   * structures not restored, null builders or view lists, views not restored, and structures left
   * with no views.
   */
  private Map<Long, ViewSettings.Builder> convertViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
    Map<Long, ViewSettings.Builder> map = new HashMap<Long, ViewSettings.Builder>(viewSettings.size());
    for (Map.Entry<Long, ViewSettings.Builder> e : viewSettings.entrySet()) {
      Long newStructureId = myLocalStructureIds.get(e.getKey());
      if (newStructureId == null)
        continue;

      ViewSettings.Builder builder = e.getValue();
      if (builder == null)
        continue;

      List<ViewSettings.AssociatedView.Builder> list = builder.getViews();
      if (list == null)
        continue;

      List<ViewSettings.AssociatedView.Builder> newList = new ArrayList<ViewSettings.AssociatedView.Builder>(list.size());
      for (ViewSettings.AssociatedView.Builder viewBuilder : list) {
        Long localViewId = myLocalViewIds.get(viewBuilder.getViewId());
        if (localViewId != null) {
          viewBuilder.setViewId(localViewId);
          newList.add(viewBuilder);
        }
      }
      if (newList.isEmpty())
        continue;
      
      builder.setViews(newList);
      map.put(newStructureId, builder);
    }
    return map;
  }

  public void processPerspectives(List<PerspectiveBean> perspectives) {
    final List<PerspectiveBean> converted = convertPerspectives(perspectives);
    safeExecute("perspectives", new StructureBackendOperation<Map<Long, Long>>() {
      @Override
      public Map<Long, Long> operation(StructureBackend backend) throws DataAccessException {
        Map<Long, Long> changedIds = backend.restorePerspectives(converted, true);
        myChangedPerspectiveIds.putAll(changedIds);
        return null;
      }
    });
  }

  /**
   * Keeps each perspective's own ID and spec, changes only its structure ID, and drops
   * perspectives whose structure was not restored.
   */
  private List<PerspectiveBean> convertPerspectives(List<PerspectiveBean> perspectives) {
    ArrayList<PerspectiveBean> r = new ArrayList<PerspectiveBean>();
    for (PerspectiveBean p : perspectives) {
      Long newStructureId = myLocalStructureIds.get(p.getStructureId());
      if (newStructureId == null) continue;
      PerspectiveBean newPerspective = new PerspectiveBean(p.getId(), newStructureId, p.getSpec());
      r.add(newPerspective);
    }
    return r;
  }

  /**
   * Returned as the reader gives it, without the structure ID translation the getters below apply.
   */
  @NotNull
  public Map<Long, String> getInvalidIssueMessages() {
    return myMigrateReader.getInvalidIssueMessages();
  }

  @NotNull
  public Map<Long, LongList> getInvalidHistoryIssues() {
    Map<Long, LongList> originalMap = myMigrateReader.getInvalidHistoryIssues();
    return toLocalMap(originalMap);
  }

  /**
   * With {5→x} and 5 mapped to 12, the result is {12→x}. Keys with no restored structure are
   * logged and left out.
   */
  private <T> Map<Long, T> toLocalMap(Map<Long, T> originalMap) {
    Map<Long, T> r = new HashMap<Long, T>();
    for (Map.Entry<Long, T> e : originalMap.entrySet()) {
      Long oldId = e.getKey();
      Long newId = myLocalStructureIds.get(oldId);
      if (newId == null) {
        logger.warn("no resolved structure id for structure " + oldId + ")");
        continue;
      }
      r.put(newId, e.getValue());
    }
    return r;
  }

  @NotNull
  public Map<Long, LongList> getInvalidStructureIssues() {
    Map<Long, LongList> originalMap = myMigrateReader.getInvalidStructureIssues();
    return toLocalMap(originalMap);
  }

  @NotNull
  public Map<Long, String> getStructureNames() {
    Map<Long, String> originalMap = myMigrateReader.getStructureNames();
    return toLocalMap(originalMap);
  }

  @NotNull
  public Map<Long, Long> getChangedPerspectiveIds() {
    // The live map filled during processPerspectives, not a copy.
    return myChangedPerspectiveIds;
  }
}
