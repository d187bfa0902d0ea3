/*
 * Restores structures and their related data from an old-format XML backup into the current
 * backend. It acts as the callback that OldBackupXMLReader drives when migrate() calls read().
 * setParams must run first: it builds the reader with the chosen sections and selected structure
 * ids and records the calling user. Each saved structure's backup id is mapped to the id the
 * backend gave it in myLocalStructureIds; synchronizers, favorites, history entries, view
 * associations and the invalid-issue reports are translated through that map, and view
 * associations also through myLocalViewIds filled by processViews. Items whose structure or view
 * has no local id yet are dropped, so they only survive if their structures and views were saved
 * before them.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableLongList;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services2g.perspective.AOBasedPerspectiveManager;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.structure2x.StructureBackend;
import com.almworks.jira.structure.structure2x.StructureBackendOperation;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;
import com.almworks.jira.structure.util.BasicIssueProjectCachingResolver;
import com.almworks.jira.structure.util.BulkIssueProjectResolver;
import com.almworks.jira.structure.util.StructureUtil;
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

@Deprecated
public class OldMigrateOperation extends OldAbstractRestoreOperation {
    private final IssueManager myIssueManager;
    /**
     * Checks whether backup user keys and permission lists resolve on this instance; an unresolved
     * owner is replaced by the caller and unresolved permissions are cleared.
     */
    private final PermissionResolver myResolver;
    /**
     * Passed along with every history entry that processHistoryEntries restores.
     */
    private final BulkIssueProjectResolver myProjectResolver;
    /**
     * Built by setParams and null until then, so checkBackupFile, migrate and the getters all need
     * setParams to have run first.
     */
    private OldBackupXMLReader myMigrateReader;
    /**
     * Backup structure id to the id the user chose for it; a missing key or a value of 0 means the
     * structure is postponed and gets whatever id the backend assigns in afterStructuresRead.
     */
    private Map<Long, Long> mySelectedStructures;
    /**
     * Backup structure id to the id returned by restoreStructure; the lookup table for every later
     * section and for the report getters.
     */
    private final Map<Long, Long> myLocalStructureIds = new HashMap<Long, Long>();
    /**
     * Backup synchronizer id to restored synchronizer id, read by convertHistoryEntry.
     */
    private final Map<Long, Long> myLocalSynchronizerIds = new HashMap<Long, Long>();
    /**
     * Backup view id to local view id as reported by restoreViews, read by convertViewSettings.
     */
    private final Map<Long, Long> myLocalViewIds = new HashMap<Long, Long>();
    private final Map<Long, Long> myChangedPerspectiveIds = new HashMap<Long, Long>();
    /**
     * Converted structures with no chosen target id, keyed by backup id, held until
     * afterStructuresRead saves them.
     */
    private final Map<Long, StructureBackend.FullStructureData>
            myPostponedStructures = new HashMap<Long, StructureBackend.FullStructureData>();

    /**
     * Owner given to structures whose owner is not a JIRA user or whose user key does not resolve.
     */
    private PermissionSubject.JiraUser myCaller;

    public OldMigrateOperation(IssueManager issueManager, StructureManager structureManager, UserManager userManager,
                            StructureFavoriteManager favoriteManager, StructureViewManager viewManager,
                            AOBasedPerspectiveManager perspectiveManager) {
        super(structureManager, favoriteManager, viewManager, perspectiveManager);
        myIssueManager = issueManager;
        myResolver = new PermissionResolver(userManager);
        myProjectResolver = new BasicIssueProjectCachingResolver(issueManager);
    }

    @Override
    public String toString() {
        return "[Structure Migration]";
    }

    /**
     * Configures the migration and returns this for chaining. Only the keys of selectedStructures
     * limit what the reader reads; the values are the target ids used later by
     * convertStructureData. The readPermissions flag drives both structure and view permissions.
     */
    public OldMigrateOperation setParams(File file, boolean readPermissions, boolean readSynchronizers,
            boolean readHistories, boolean readFavorites, boolean readViews, boolean readViewAssociations, boolean readPerspectives,
            HashMap<Long, Long> selectedStructures, String userKey) {
        mySelectedStructures = selectedStructures;

        myMigrateReader = new OldBackupXMLReader(file, this, logger)
                .setSelectedStructureIds(mySelectedStructures.keySet())
                .setReadPermissions(readPermissions)
                .setReadSynchronizers(readSynchronizers)
				.setReadHistories(readHistories)
				.setReadFavorites(readFavorites)
                .setReadViews(readViews)
                .setReadViewPermissions(readPermissions)
                .setReadViewsAssociations(readViewAssociations)
                .setReadPerspectives(readPerspectives);
        myCaller = new PermissionSubject.JiraUser(userKey);
        return this;
    }

    public void checkBackupFile() throws IOException {
        myMigrateReader.checkBackupFile();
    }

    /**
     * Reads the whole backup file; all restoring happens inside the process callbacks during this
     * call.
     */
    public void migrate() throws IOException {
        logger.info(this + " migration started");
        myMigrateReader.read();
    }

    @Override
    public void processProperties(Map<String, String> properties, Map<String, String> largeProperties) {
    }

    @Override
    public void processProperties(Map<String, String> properties) {
        throw new UnsupportedOperationException();
    }

    /**
     * Structures with a chosen target id are written at once over whatever structure holds that
     * id; the rest wait for afterStructuresRead. Example: with selections {12→40, 13→0}, structure
     * 40 is deleted and structure 12 restored immediately, while structure 13 is postponed.
     */
    @Override
    public void processStructure(StructureBackend.FullStructureData data, Set<String> projectKeys) {
        // Captured before conversion because convertStructureData overwrites the bean id, and this
        // backup id is the key for the local id map.
        Long receivedStructureId = data.structure.getId();

        convertStructureData(data);
        // the structure may have received a new ID in convertStructureData (if it's in the selected IDs map)

        Long structureToReplace = data.structure.getId();
        // structureToReplace is null if no new ID was selected for the structure; it is saved after all structures are read
        if (structureToReplace == null) {
            myPostponedStructures.put(receivedStructureId, data);
            return;
        }

        // Deletes whatever currently holds the chosen id before the converted data, which now
        // carries that id, is restored.
        deleteOldStructure(structureToReplace);
        saveStructure(receivedStructureId, data);
    }

    @Override
    public boolean processStructure(StructureBean data, Forest forest, int version, Set<String> projectKeys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beforeStructuresRead() {
    }

    /**
     * Restores the converted structure through safeExecute and records backup id → id returned by
     * restoreStructure. If restoreStructure throws, the put is never reached, so the structure has
     * no mapping and its synchronizers, favorites, history and view associations are skipped
     * later.
     */
    private void saveStructure(Long receivedStructureId, final StructureBackend.FullStructureData convertedData) {
        String name = "structure " + receivedStructureId + " - " + convertedData.structure.getName();
        safeExecute(name, new StructureBackendOperation<Object>() {
            @Override
            public Object operation(StructureBackend backend) throws DataAccessException {
                long newId = backend.restoreStructure(convertedData);
                myLocalStructureIds.put(receivedStructureId, newId);
                return null;
            }
        });
    }

    private void deleteOldStructure(Long id) {
        String name = "deleting existing structure " + id + " (if it exists)";
        logger.info(this + " " + name);
        safeExecute(name, new StructureBackendOperation<Object>() {
            @Override
            public Object operation(StructureBackend backend) throws DataAccessException {
                backend.deleteStructure(id, true);
                return null;
            }
        });
    }

    /**
     * Rewrites the bean in place for this instance: its id, owner and permissions.
     */
    private void convertStructureData(StructureBackend.FullStructureData data) {
        StructureBean bean = data.structure;
        Long receivedId = bean.getId();
        Long newId = mySelectedStructures.get(receivedId);
        // A selection of 0 is treated the same as no selection; the resulting null id is what
        // makes processStructure postpone the structure.
        if (newId == null || newId == 0L) {
            bean.setId(null);
        } else {
            bean.setId(newId);
        }
        // Non-user owners, and user owners whose key does not resolve, are both replaced by the
        // caller.
        PermissionSubject owner = bean.getOwner();
        if (owner instanceof PermissionSubject.JiraUser) {
            String userKey = ((PermissionSubject.JiraUser) owner).getUserKey();
            if (!myResolver.resolveUser(userKey)) {
                bean.setOwner(myCaller);
            }
        } else {
            bean.setOwner(myCaller);
        }
        // When resolvePermissions reports false the whole list is cleared rather than filtered.
        if (!myResolver.resolvePermissions(bean.getPermissions())) {
            bean.setPermissions(null);
        }
    }

    /**
     * Saves the postponed structures and adds their mappings to myLocalStructureIds here, so
     * anything that looks up those structures has to be processed after this call.
     */
    @Override
    public void afterStructuresRead() {
        for (Map.Entry<Long, StructureBackend.FullStructureData> e : myPostponedStructures.entrySet()) {
            saveStructure(e.getKey(), e.getValue());
        }
    }

    /**
     * Restores each synchronizer whose owner resolves and whose structure was migrated, recording
     * backup synchronizer id → new id for history conversion.
     */
    @Override
    public void processSynchronizers(List<SynchronizerDefinition> synchronizers) {
        for (SynchronizerDefinition definition : synchronizers) {
            // Read before convertSynchronizer resets the instance id to 0.
            long receivedId = definition.getInstanceId();

            // The owner check short-circuits, so a synchronizer with an unresolved owner is never
            // converted or logged.
            if (!myResolver.resolveUser(definition.getUserKey()) || !convertSynchronizer(definition)) {
                continue;
            }
            String s = "synchronizer for structure " + receivedId + " (structure "
                    + definition.getStructureId() + ", module " + definition.getModuleKey() + ")";
            safeExecute(s, new StructureBackendOperation<Object>() {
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
     * Retargets the definition at the local structure id and zeroes its instance id; returns false
     * and leaves the definition untouched when the structure has no local id. Example: structure
     * 12 restored as 57 turns structureId 12 into 57.
     */
    private boolean convertSynchronizer(SynchronizerDefinition definition) {
        long structureId = definition.getStructureId();
        Long newStructureId = myLocalStructureIds.get(structureId);
        if (newStructureId == null) {
            logger.warn("no resolved structure for synchronizer " + definition.getInstanceId() + " (structureId "
                    + structureId + ")");
            return false;
        }
        definition.setInstanceId(0);
        definition.setStructureId(newStructureId);
        return true;
    }

    /**
     * Translates each resolvable user's favorites to local structure ids, then restores the whole
     * map in one operation. Lists are replaced in the caller's map itself; ids without a local
     * mapping are dropped from the list, and entries of users that do not resolve are left as
     * read.
     */
    @Override
    public void processFavorites(Map<String, LongList> favorites) {
        for (Map.Entry<String, LongList> e : favorites.entrySet()) {
            if (!myResolver.resolveUser(e.getKey())) {
                continue;
            }
            LongList userFavs = e.getValue();
            // Sized for the full list; fewer ids may end up in it when some are unmapped.
            WritableLongList newUserFavs = new LongArray(userFavs.size());
            for (LongIterator li : userFavs) {
                long structureId = li.value();
                Long newStructureId = myLocalStructureIds.get(structureId);
                if (newStructureId == null) {
                    logger.debug("problem setting favorite status: structureId "
                            + structureId + " not found in the resolution map");
                    continue;
                }
                newUserFavs.add(newStructureId);
            }
            e.setValue(newUserFavs);
        }
        safeExecute("favorites", new StructureBackendOperation<Void>() {
            @Override
            public Void operation(StructureBackend backend) throws DataAccessException {
                backend.restoreFavorites(favorites);
                return null;
            }
        });
    }

    /**
     * All entries go through one safeExecute call; convertHistoryEntry returns null for entries of
     * structures that were not migrated, and those are skipped.
     */
    @Override
    public void processHistoryEntries(final List<Structure2xHistoryEntry> entries) {
        String name = "history entries";
        safeExecute(name, new StructureBackendOperation<Object>() {
            @Override
            public Object operation(StructureBackend backend) throws DataAccessException {
                for (Structure2xHistoryEntry entry : entries) {
                    Structure2xHistoryEntry convertedEntry = convertHistoryEntry(entry);
                    if (convertedEntry != null) {
                        backend.restoreHistoryEntry(convertedEntry, myProjectResolver);
                    }
                }
                return null;
            }
        });
    }

    @Override
    public void processHistoryEntries2G(long structureId, List<HistoryEntry> entries) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns a new entry pointing at local ids, or null when the structure id is 0 or unmapped. A
     * synchronizer id of 0 stays 0; any other is looked up in myLocalSynchronizerIds and passed
     * through StructureUtil.nnl. Example: structure 12→57 and synchronizer 5→9 give an entry for
     * 57 with synchronizer 9, all other fields copied.
     */
    private Structure2xHistoryEntry convertHistoryEntry(Structure2xHistoryEntry entry) {
        Long newStructureId = entry.structure == 0L ? null : myLocalStructureIds.get(entry.structure);
        if (newStructureId == null) {
            return null;
        }
        long newSynchronizerId = entry.synchronizer == 0L
                ? 0 : StructureUtil.nnl(myLocalSynchronizerIds.get(entry.synchronizer));
        return new Structure2xHistoryEntry(
            newStructureId, entry.version, entry.userKey, newSynchronizerId,
            entry.timestamp, entry.type, entry.forest, entry.pathFrom, entry.afterFrom, entry.pathTo, entry.afterTo,
            entry.moveDirection);
    }

    /**
     * Maps a backup issue to the local issue with the same key, ignoring issueId; returns 0 when
     * the key is null, no issue has that key, or the issue has no id.
     */
    @Override
    public long resolveIssue(long issueId, String key) {
        if (key == null)
            return 0;
        MutableIssue issueObject = myIssueManager.getIssueObject(key);
        if (issueObject == null) {
            return 0;
        }
        Long id = issueObject.getId();
        return (id != null) ? id : 0;
    }

    /**
     * The map returned by restoreViews is merged into myLocalViewIds, which convertViewSettings
     * reads, so views must be processed before view settings for associations to survive; a null
     * result adds nothing.
     */
    @Override
    public void processViews(List<StructureViewBean.Builder> views) {
        safeExecute("views", new StructureBackendOperation<Void>() {
            @Override
            public Void operation(StructureBackend backend) throws DataAccessException {
                Map<Long, Long> r = backend.restoreViews(views, true);
                if (r != null) {
                    myLocalViewIds.putAll(r);
                }
                return null;
            }
        });
    }

    /**
     * Conversion runs before safeExecute, so only associations whose structure and at least one
     * view were migrated are restored.
     */
    @Override
    public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
        final Map<Long, ViewSettings.Builder> map = convertViewSettings(viewSettings);
        safeExecute("viewAssociations", new StructureBackendOperation<Void>() {
            @Override
            public Void operation(StructureBackend backend) throws DataAccessException {
                backend.restoreViewAssociations(map);
                return null;
            }
        });
    }

    /**
     * Builds a new map keyed by local structure id. A structure is left out if it has no local id,
     * its builder or view list is null, or none of its views has a local id; kept builders are
     * changed in place with view ids rewritten and unmapped views removed. Example: structure
     * 12→57 with views [3, 4] where only 3→20 is mapped yields 57 → [20].
     */
    private Map<Long, ViewSettings.Builder> convertViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
        Map<Long, ViewSettings.Builder> map =
                new HashMap<Long, ViewSettings.Builder>(viewSettings.size());
        for (Map.Entry<Long, ViewSettings.Builder> e : viewSettings.entrySet()) {
            Long newStructureId = myLocalStructureIds.get(e.getKey());
            if (newStructureId == null) {
                continue;
            }
            ViewSettings.Builder builder = e.getValue();
            if (builder == null) {
                continue;
            }
            List<ViewSettings.AssociatedView.Builder> list = builder.getViews();
            if (list == null) {
                continue;
            }
            List<ViewSettings.AssociatedView.Builder> newList = new ArrayList<ViewSettings.AssociatedView.Builder>(list.size());
            for (ViewSettings.AssociatedView.Builder viewBuilder : list) {
                Long localViewId = myLocalViewIds.get(viewBuilder.getViewId());
                if (localViewId != null) {
                    viewBuilder.setViewId(localViewId);
                    newList.add(viewBuilder);
                }
            }
            if (newList.isEmpty()) {
                continue;
            }
            builder.setViews(newList);
            map.put(newStructureId, builder);
        }
        return map;
    }

    @Override
    public void processPerspectives(List<PerspectiveBean> perspectives) {
    }

    @Override
    public long getRow(long structureId, long issueId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void afterHistoriesRead() {
    }

    /**
     * Returned as the reader collected it, without the local id translation the getters below
     * apply.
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
     * Rekeys a map by local structure id, dropping and logging entries of structures that were not
     * migrated; values are put into the new map as they are.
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

    /**
     * Names keyed by local structure id, so this is only complete after migrate has filled the
     * mapping.
     */
    @NotNull
    public Map<Long, String> getStructureNames() {
        Map<Long, String> originalMap = myMigrateReader.getStructureNames();
        return toLocalMap(originalMap);
    }

    @NotNull
    public Map<Long, Long> getChangedPerspectiveIds() {
        return myChangedPerspectiveIds;
    }
}
