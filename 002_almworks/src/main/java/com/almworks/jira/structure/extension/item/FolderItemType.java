/*
 * Exposes folders as structure items: it turns folder identities into Folder objects, creates and
 * renames folders from submitted values, binds folders to an owning structure, reports deleted
 * folders, and gives the folder name to expressions and display. Long identities are backed by
 * FolderManager records, while a string identity yields an unsaved folder named by that string.
 * Creating, previewing and renaming all read the name from "summary" through getFolderName, so a
 * blank name stops each of them with an error entry rather than an exception. Permissions are
 * checked only when renaming.
 */
package com.almworks.jira.structure.extension.item;

import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.folder.Folder;
import com.almworks.jira.structure.api.folder.FolderManager;
import com.almworks.jira.structure.api.item.BulkAccessCheckingItemType;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.DeadItemsCheckingItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemIdentitySet;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.expr.ExprFieldContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderItemType implements StructureItemType<Folder>, BulkAccessCheckingItemType, DeadItemsCheckingItemType,
  CreatableItemType, UpdatableItemType, StructureOwnedItemType, ExprEnabledStructureItemType<Folder>
{
  private final FolderManager myFolderManager;
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;

  public FolderItemType(FolderManager folderManager, StructurePluginHelper helper, StructureManager structureManager) {
    myFolderManager = folderManager;
    myHelper = helper;
    myStructureManager = structureManager;
  }

  /**
   * Returns null for other item types, for the NEW_FOLDER placeholder id, and for long ids that
   * FolderManager cannot find. A string id "Backlog" yields an unsaved folder named "Backlog", and
   * nothing is looked up.
   */
  @Nullable
  @Override
  public Folder accessItem(@NotNull ItemIdentity itemId) {
    if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType())) {
      if (itemId.isStringId())
        return Folder.named(itemId.getStringId()).build();
      else
        if (itemId.isLongId() && itemId.getLongId() != CoreIdentities.NEW_FOLDER.getLongId())
          return myFolderManager.getFolder(itemId.getLongId());
    }
    return null;
  }

  /**
   * Every folder is visible to every user, including a null user.
   */
  @Override
  public boolean isVisible(@NotNull Folder item, @Nullable ApplicationUser user) {
    return true;
  }

  @Override
  public void filterInaccessible(
    ItemIdentitySet items, ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector)
  {
    // folders are never filtered out here
  }

  /**
   * Builds a preview row carrying the NEW_FOLDER identity and writes nothing to FolderManager. It
   * returns null for a blank name, after getFolderName has recorded the error.
   */
  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors)
    throws StructureException
  {
    String name = getFolderName(values, errors);
    if (name == null) return null;
    return new DummyRow(rowId, CoreIdentities.NEW_FOLDER, semantics, Folder.named(name).build());
  }

  /**
   * Stores a new folder and returns its long-id identity. A blank name gives null, with the error
   * already recorded.
   */
  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    String name = getFolderName(values, errors);
    if (name == null) return null;
    long id = myFolderManager.createFolder(Folder.named(name).build());
    return CoreIdentities.folder(id);
  }

  /**
   * Null, empty or whitespace-only names add a localized error under "summary" and return null,
   * and each caller passes that on as its own null result.
   */
  @Nullable
  private String getFolderName(Map<String, Object> values, ErrorCollection errors) {
    final String name = StructureUtil.getSingleParameter(values, "summary");
    if (StringUtils.isBlank(name)) {
      errors.addError("summary", myHelper.getI18n().getText("s.ext.it.folder.error.name-blank"));
      return null;
    }
    return name;
  }

  @Override
  public void updateItem(ItemIdentity itemId, Map<String, Object> values, ErrorCollection errors)
    throws StructureException
  {
    if (!"com.almworks.jira.structure:type-folder".equals(itemId.getItemType())) {
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " is not a folder ID");
    }
    if (!itemId.isLongId()) {
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " cannot be edited");
    }
    Folder folder = myFolderManager.getFolder(itemId.getLongId());
    if (folder == null) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(
        "folder " + itemId.toString() + " is not found or not accessible");
    }
    Long structureId = folder.getOwningStructure(); // may be a null
    // VIEW is checked before EDIT and fails with the same error as a missing folder, so a user who
    // cannot see the structure cannot tell whether the folder exists. Only a user with VIEW but
    // not EDIT gets the edit-denied error.
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(
        "folder " + itemId.toString() + " is not found or not accessible");
    }
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
      throw StructureErrors.ITEM_EDIT_DENIED.forItem(itemId).
        withLocalizedMessage("s.item.edit.error.no-edit-perm", structureId);
    }
    // The name is checked only after every exception path, so a blank name adds an error entry and
    // leaves the folder unchanged. Folder.copy keeps the folder's other properties.
    String name = StructureUtil.getSingleParameter(values, "summary");
    if (StringUtils.isBlank(name)) {
      errors.addError("summary", myHelper.getI18n().getText("s.ext.it.folder.error.name-blank"));
      return;
    }
    myFolderManager.updateFolder(itemId.getLongId(), Folder.copy(folder).setName(name).build());
  }

  /**
   * Example: an unowned folder is updated in place to owner 7 and keeps its id. A folder owned by
   * 5 and requested for 7 is copied into a new folder owned by 7, and the new id is returned. A
   * folder already owned by 7 is returned unchanged unless copyIfSame forces a copy. String ids,
   * other types and unknown folders come back as given.
   */
  @Override
  @NotNull
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame)
    throws StructureException
  {
    if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId()) {
      Folder folder = myFolderManager.getFolder(itemId.getLongId());
      if (folder != null) {
        final Folder associated = Folder.copy(folder).setOwningStructure(structureId).build();
        if (folder.getOwningStructure() == null) {
          // use as owned
          myFolderManager.updateFolder(itemId.getLongId(), associated);
        } else if (copyIfSame || !Objects.equals(folder.getOwningStructure(), structureId)) {
          // copy
          itemId = CoreIdentities.folder(myFolderManager.createFolder(associated));
        }
      }
    }
    return itemId;
  }

  /**
   * Only long-id folder identities are checked, one lookup each, so string-id folders are never
   * reported dead.
   */
  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    for (LongIterator it : items.longIds("com.almworks.jira.structure:type-folder")) {
      long id = it.value();
      if (myFolderManager.getFolder(id) == null)
        deadCollector.add(CoreIdentities.folder(id));
    }
  }

  /**
   * Only the exact name "name" is served, and any other field gives UNDEFINED.
   */
  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Folder folder, @NotNull String field, ExprFieldContext exprFieldContext) {
    switch (field) {
      case "name": return ExprValue.of(folder.getName());
    }
    return SpecialExprValue.UNDEFINED;
  }

  /**
   * The inherited getOrder also sorts by this name, and uses NIL when it is null.
   */
  @Override
  @Nullable
  public String getDisplayText(@NotNull Folder item) {
    return item.getName();
  }
}
