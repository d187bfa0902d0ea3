/*
 * Reads an old-format backup without writing anything and builds one MigratePreview per structure,
 * summarizing what a migration would bring over. setFile must be called first; it configures the
 * reader to read permissions, synchronizers and histories. getPreviews then runs the read, during
 * which processStructure creates previews in myPreviews, and returns them sorted with the
 * collator-based comparator. Synchronizer and history callbacks only flag previews already
 * created, and isSynchronizerOwnersResolved reports whether every synchronizer owner resolved.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.forest.Forest;
import com.almworks.jira.structure.api2g.history.HistoryEntry;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services.SynchronizerDefinition;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.structure2x.StructureBackend;
import com.almworks.jira.structure.structure2x.history.Structure2xHistoryEntry;
import com.atlassian.jira.user.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public class OldMigratePreviewOperation implements OldBackupXMLReaderCallback {
    private OldBackupXMLReader myReader;
    /**
     * Keyed by backup structure id; a later structure with the same id replaces the earlier
     * preview.
     */
    private final Map<Long, MigratePreview> myPreviews = new HashMap<Long, MigratePreview>();
    private final PermissionResolver myResolver;
    /**
     * Starts true and, once any synchronizer owner fails to resolve, stays false for the rest of
     * the read.
     */
    private boolean mySynchronizerOwnersResolved = true;

    public OldMigratePreviewOperation(UserManager userManager) {
        myResolver = new PermissionResolver(userManager);
    }

    public OldMigratePreviewOperation setFile(File file) {
        myReader = new OldBackupXMLReader(file, this, null)
                .setReadPermissions(true)
                .setReadSynchronizers(true)
                .setReadHistories(true);
        return this;
    }

    public void checkBackupFile() throws IOException {
        myReader.checkBackupFile();
    }

    /**
     * Each call reads the file again into the same myPreviews map before sorting a copy of its
     * values.
     */
    public List<MigratePreview> getPreviews(Collator collator) throws IOException {
        myReader.read();
        List<MigratePreview> result = new ArrayList<MigratePreview>(myPreviews.values());
        Collections.sort(result, MigratePreview.getComparator(collator));
        return result;
    }

    @Override
    public void beforeRead() {
    }

    @Override
    public void afterRead() {
    }

    @Override
    public void processProperties(Map<String, String> properties, Map<String, String> largeProperties) {
    }

    @Override
    public void processProperties(Map<String,String> properties) {
        throw new UnsupportedOperationException();
    }

    /**
     * Owner is set only for JIRA user owners, together with whether that key resolves here; other
     * owner kinds leave it unset. The issue count is the size of the backup forest.
     */
    @Override
    public void processStructure(StructureBackend.FullStructureData data, Set<String> projectKeys) {
        MigratePreview preview = new MigratePreview();
        StructureBean structure = data.structure;
        Long id = structure.getId();
        preview.setId(id);
        preview.setName(structure.getName());
        preview.setDescription(structure.getDescription());
        preview.setArchived(structure.isArchived());
        PermissionSubject owner = structure.getOwner();
        if (owner instanceof PermissionSubject.JiraUser) {
            PermissionSubject.JiraUser user = (PermissionSubject.JiraUser) owner;
            String userKey = user.getUserKey();
            boolean userResolved = myResolver.resolveUser(userKey);
            preview.setOwner(userKey, userResolved);
        }
        preview.setPermissionsResolved(myResolver.resolvePermissions(structure.getPermissions()));
        preview.setIssueCount(data.forest.getForest().size());
        preview.setProjectKeys(projectKeys);
        myPreviews.put(id, preview);
    }

    @Override
    public boolean processStructure(StructureBean data, Forest forest, int version, Set<String> projectKeys) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void beforeStructuresRead() {
    }

    @Override
    public void afterStructuresRead() {
    }

    /**
     * Marks every structure that has a synchronizer, even when its owner does not resolve; owner
     * checks stop after the first failure because the flag can never return to true.
     */
    @Override
    public void processSynchronizers(List<SynchronizerDefinition> synchronizers) {
        for (SynchronizerDefinition def : synchronizers) {
            MigratePreview preview = myPreviews.get(def.getStructureId());
            if (preview != null) {
                preview.setHasSynchronizers();
            }
            if (!mySynchronizerOwnersResolved) {
                continue;
            }
            String userKey = def.getUserKey();
            if (!myResolver.resolveUser(userKey)) {
                mySynchronizerOwnersResolved = false;
            }
        }
    }

    @Override
    public void processFavorites(Map<String, LongList> favorites) {
    }

    /**
     * Only the first entry's structure is looked at, and an empty list changes nothing.
     */
    @Override
    public void processHistoryEntries(List<Structure2xHistoryEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        Structure2xHistoryEntry entry = entries.get(0);
        MigratePreview preview = myPreviews.get(entry.structure);
        if (preview != null) {
            preview.setHasHistory();
        }
    }

    @Override
    public void processHistoryEntries2G(long structureId, List<HistoryEntry> entries) {
        throw new UnsupportedOperationException();
    }

    /**
     * Issue ids are kept as read; no lookup is made while previewing.
     */
    @Override
    public long resolveIssue(long issueId, String key) {
        return issueId;
    }

    @Override
    public void processViews(List<StructureViewBean.Builder> views) {
    }

    @Override
    public void processViewSettings(Map<Long, ViewSettings.Builder> viewSettings) {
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
     * Meaningful only after getPreviews has read the file; before that it reports true.
     */
    public boolean isSynchronizerOwnersResolved() {
        return mySynchronizerOwnersResolved;
    }
}
