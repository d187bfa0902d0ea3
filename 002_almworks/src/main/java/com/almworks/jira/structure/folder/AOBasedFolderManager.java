/*
 * Stores folders, each a name plus an owning structure, as ActiveObjects rows, and serves reads
 * through a cache keyed by folder id that holds Option<Folder>. Every write goes to the database
 * first and then invalidates that id's cache entry. The next getFolder call then reloads the entry
 * through FolderLoader. Creating, updating and deleting a folder also record the change with the
 * item tracker.
 */
package com.almworks.jira.structure.folder;

import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.lifecycle.CachingComponent;
import com.almworks.jira.structure.db.FolderAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.StorageSubsystemException;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.platform.Cache;
import com.almworks.structure.commons.platform.CommonCacheSettings;
import com.almworks.structure.commons.platform.SyncToolsFactory;
import com.almworks.structure.commons.util.CommonUtil;
import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;

import net.java.ao.DBParam;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AOBasedFolderManager extends LifecycleAwareComponent implements FolderManager, CachingComponent {
  private final AOHelper myActiveObjects;
  private final ItemTracker myItemTracker;
  /**
   * Holding Option instead of Folder lets the cache keep a "not found" result too, so repeated
   * lookups of a missing id do not reload it each time.
   */
  private final Cache<Long, Option<Folder>> myCache;

  public AOBasedFolderManager(AOHelper activeObjects, ItemTracker itemTracker, SyncToolsFactory syncToolsFactory) {
    myActiveObjects = activeObjects;
    myItemTracker = itemTracker;
    // Cache misses are filled by FolderLoader, and expiry follows the slowly-expiring settings
    // read under the given key.
    myCache = syncToolsFactory.getCache("folder", CommonCacheSettings.slowlyExpiring("structure.folder.cache.timeout"),
      new FolderLoader());
  }

  @Override
  public long createFolder(@NotNull Folder folder) throws StructureException {
    check();
    long id = myActiveObjects.create(FolderAO.class,
      new DBParam("C_NAME", folder.getName()),
      new DBParam("C_OWNING_STRUCTURE", folder.getOwningStructure())).getID();
    // Invalidating the new id drops any Option.none() cached by an earlier lookup of that id made
    // before the row existed.
    myCache.invalidate(id);
    myItemTracker.recordChange(CoreIdentities.folder(id));
    return id;
  }

  public long restoreFolder(long folderId, @NotNull Folder folder) {
    check();
    // Inserts the row under the caller's id, narrowed to int, and returns the id that createWithID
    // reports.
    folderId = myActiveObjects.createWithID(FolderAO.class, CommonUtil.toInt(folderId),
      new DBParam("C_NAME", folder.getName()),
      new DBParam("C_OWNING_STRUCTURE", folder.getOwningStructure()));
    myCache.invalidate(folderId);
    return folderId;
  }

  @Override
  @Nullable
  public Folder getFolder(long id) {
    check();
    try {
      // getOrNull turns a cached none, which means no such row, into null.
      return myCache.get(id).getOrNull();
    } catch (Cache.LoadException e) {
      throw new StorageSubsystemException(e);
    }
  }

  @Override
  public void updateFolder(long id, @NotNull Folder folder) throws StructureException {
    check();
    // Rows are keyed by int, so the long id is narrowed before the lookup.
    FolderAO ao = myActiveObjects.get(FolderAO.class, CommonUtil.toInt(id));
    if (ao == null) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(CoreIdentities.folder(id))
        .withMessage("Cannot find folder #" + id + " or it is not accessible");
    }
    ao.setName(folder.getName());
    ao.setOwningStructure(folder.getOwningStructure());
    // The cache is invalidated only after the save, so a reload cannot pick up the old values.
    AOHelper.save(ao);
    myCache.invalidate(id);
    myItemTracker.recordChange(CoreIdentities.folder(id));
  }

  public void deleteFolder(long id) throws StructureException {
    check();
    int r = myActiveObjects.deleteWithSQL(FolderAO.class, myActiveObjects.idEquals(), CommonUtil.toInt(id));
    // r counts the deleted rows, so deleting an id with no row does nothing else and does not
    // throw.
    if (r > 0) {
      myCache.invalidate(id);
      myItemTracker.recordChange(CoreIdentities.folder(id));
    }
  }

  @Override
  public void clearCaches() {
    myCache.invalidateAll();
  }

  @Override
  public void clearUserCaches(@NotNull ApplicationUser user) {
    // do nothing
  }

  /**
   * Loads one folder for a cache miss, returning Option.none() when the row is absent so that
   * result is cached as well.
   */
  private class FolderLoader implements Cache.Loader<Long, Option<Folder>> {
    @NotNull
    @Override
    public Option<Folder> load(@NotNull Long key) throws Exception {
      FolderAO ao = myActiveObjects.get(FolderAO.class, CommonUtil.toInt(key));
      if (ao == null)
        return Option.none();
      return Option.some(Folder.named(ao.getName()).setOwningStructure(ao.getOwningStructure()).build());
    }
  }
}
