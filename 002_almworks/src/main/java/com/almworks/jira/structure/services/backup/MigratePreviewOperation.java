/*
 * Builds a sorted list of per-structure summaries from a backup file without restoring anything,
 * by acting as the callback of the backup reader that it creates in setFile. getPreviews runs the
 * read. During the read, processStructure adds one preview per structure id to a shared map. The
 * synchronizer and history callbacks then set flags on previews already in that map. One
 * PermissionResolver caches user and group lookups across the whole read, and a separate flag
 * records whether every synchronizer owner checked so far exists.
 */
package com.almworks.jira.structure.services.backup;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.PermissionSubject;
import com.almworks.jira.structure.api.view.StructureViewBean;
import com.almworks.jira.structure.api.view.ViewSettings;
import com.almworks.jira.structure.api2g.forest.ItemForest;
import com.almworks.jira.structure.api2g.item.ItemIdentity;
import com.almworks.jira.structure.api2g.item.ItemResolver;
import com.almworks.jira.structure.services.StructureBean;
import com.almworks.jira.structure.services2g.perspective.PerspectiveBean;
import com.almworks.jira.structure.services2g.sync.SyncInstanceData;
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

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigratePreviewOperation implements BackupXMLReaderCallback {
  private static final Logger logger = LoggerFactory.getLogger(MigratePreviewOperation.class);

  private final ItemResolver myItemResolver;
  private final PermissionResolver myPermissionResolver;

  /**
   * Keyed by structure id, so a structure id that occurs twice replaces the earlier preview.
   */
  private final Map<Long, MigratePreview> myPreviews = new HashMap<>();
  private BackupXMLReader3x myReader;
  /**
   * Starts true and can only turn false, never back, so after one missing owner it stays false for
   * the rest of this instance's life.
   */
  private boolean mySynchronizerOwnersResolved = true;

  public MigratePreviewOperation(ItemResolver itemResolver, UserManager userManager) {
    myItemResolver = itemResolver;
    myPermissionResolver = new PermissionResolver(userManager);
  }

  /**
   * Must be called before checkBackupFile or getPreviews, which otherwise dereference a null
   * reader. Returns this so calls can be chained.
   */
  public MigratePreviewOperation setFile(File file) {
    myReader = new BackupXMLReader3x(file, this, logger, myItemResolver);
    myReader.setReadPermissions(true);
    myReader.setReadSynchronizers(true);
    myReader.setReadHistories(true);
    return this;
  }

  public void checkBackupFile() throws IOException {
    myReader.checkBackupFile();
  }

  /**
   * The read fills myPreviews through the callbacks below, and only then is the map copied and
   * sorted with the collator-based comparator. A second call reads the file again and overwrites
   * previews with the same id.
   */
  public List<MigratePreview> getPreviews(Collator collator) throws IOException {
    myReader.read();
    List<MigratePreview> result = new ArrayList<>(myPreviews.values());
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
  public void processProperties(Map<String, String> properties) {
  }

  @Override
  public boolean processStructure(StructureBean data, ItemForest forest, int version, Set<String> projectKeys) {
    MigratePreview preview = new MigratePreview();
    Long id = data.getId();
    preview.setId(id);
    preview.setName(data.getName());
    preview.setDescription(data.getDescription());
    preview.setArchived(data.isArchived());
    PermissionSubject owner = data.getOwner();
    // Only a Jira user owner is recorded and checked. Any other owner kind leaves the preview's
    // owner unset.
    if (owner instanceof PermissionSubject.JiraUser) {
      PermissionSubject.JiraUser user = (PermissionSubject.JiraUser) owner;
      String userKey = user.getUserKey();
      boolean userResolved = myPermissionResolver.resolveUser(userKey);
      preview.setOwner(userKey, userResolved);
    }
    // True only when every rule resolves (see PermissionResolver.resolvePermissions). An empty
    // rule list counts as resolved.
    preview.setPermissionsResolved(myPermissionResolver.resolvePermissions(data.getPermissions()));
    // Counts every forest row, so an issue placed twice in the structure is counted twice.
    preview.setIssueCount(forest.getForest().size());
    preview.setProjectKeys(projectKeys);
    myPreviews.put(id, preview);
    return true;
  }

  @Override
  public void beforeStructuresRead() {
  }

  @Override
  public void afterStructuresRead() {
  }

  @Override
  public void processSynchronizers(List<SyncInstanceData> synchronizers) {
    for (SyncInstanceData def : synchronizers) {
      // A synchronizer whose structure has no preview is not flagged, but its owner is still
      // checked below.
      MigratePreview preview = myPreviews.get(def.structureId);
      if (preview != null) {
        preview.setHasSynchronizers();
      }
      // After the first missing owner, the remaining owners are not looked up, since the answer
      // can no longer change.
      if (!mySynchronizerOwnersResolved)
        continue;

      String userKey = def.ownerKey;
      if (!myPermissionResolver.resolveUser(userKey))
        mySynchronizerOwnersResolved = false;
    }
  }

  @Override
  public void processFavorites(Map<String, LongList> favorites) {
  }

  @Override
  public void processHistoryEntries(long structureId, List<BackupXMLReader.ItemHistoryEntry> entries) {
    // Without this guard, get(0) would throw on an empty list.
    if (entries.isEmpty()) return;
    BackupXMLReader.ItemHistoryEntry entry = entries.get(0);
    // The preview is found by the first entry's structureId, so only that structure is marked as
    // having history.
    MigratePreview preview = myPreviews.get(entry.structureId);
    if (preview != null) {
      preview.setHasHistory();
    }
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

  @Nullable
  @Override
  public ItemIdentity resolveItem(ItemIdentity itemId, Map<String, String> itemData) {
    // Every item is accepted unchanged, with no lookup, because a preview only needs counts.
    return itemId;
  }

  @Override
  public boolean keepUnresolvedItems() {
    return false;
  }

  @Override
  public void beforeHistoriesRead() {
  }

  @Override
  public void afterHistoriesRead() {
  }

  public boolean isSynchronizerOwnersResolved() {
    return mySynchronizerOwnersResolved;
  }
}
