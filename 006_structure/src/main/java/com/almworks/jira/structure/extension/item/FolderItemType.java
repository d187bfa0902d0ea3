/*
 * Exposes folders as structure items. Long identities refer to folders kept by the folder manager.
 * String identities yield an unsaved folder named after the string. New folders and dummy rows
 * take their name from the single "summary" value. Updates rename a stored folder after checking
 * that the user may view and then edit its owning structure. Ownership rebinding copies or adopts
 * a folder for a structure. Dead-item filtering reports folder ids the manager no longer returns.
 * Expressions can read only the name.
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

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FolderItemType implements StructureItemType<Folder>, BulkAccessCheckingItemType, DeadItemsCheckingItemType, CreatableItemType, UpdatableItemType, StructureOwnedItemType,
  ExprEnabledStructureItemType<Folder> {
  private final FolderManager myFolderManager;
  private final StructurePluginHelper myHelper;
  private final StructureManager myStructureManager;

  public FolderItemType(FolderManager folderManager, StructurePluginHelper helper, StructureManager structureManager) {
    myFolderManager = folderManager;
    myHelper = helper;
    myStructureManager = structureManager;
  }

  @Nullable
  @Override
  public Folder accessItem(@NotNull ItemIdentity itemId) {
    if (!"com.almworks.jira.structure:type-folder".equals(itemId.getItemType()))
      return null;

    // A string identity is turned into a transient folder named after the string, with no storage
    // lookup, so any string id resolves.
    if (itemId.isStringId())
      return Folder.named(itemId.getStringId()).build();

    // Other identities that are not long ids, and the NEW_FOLDER placeholder used by dummy rows,
    // resolve to nothing.
    if (!itemId.isLongId() || itemId.getLongId() == CoreIdentities.NEW_FOLDER.getLongId())
      return null;

    return myFolderManager.getFolder(itemId.getLongId());
  }

  @Override
  public boolean isVisible(@NotNull Folder item, @Nullable ApplicationUser user) {
    return true;
  }

  /**
   * No folder is ever reported inaccessible here; the per-structure permission checks happen in
   * updateItem.
   */
  @Override
  public void filterInaccessible(ItemIdentitySet items, @Nullable ApplicationUser user, boolean overrideSecurity, ItemIdentitySet inaccessibleCollector) {
    // all items that are returned from accessItem are accessible
  }

  @Override
  public StructureRow createDummyRow(long rowId, long semantics, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    String name = getFolderName(values, errors);
    if (name == null)
      return null;
    // The dummy row holds an unsaved folder under the NEW_FOLDER placeholder identity.
    return new DummyRow(rowId, CoreIdentities.NEW_FOLDER, semantics, Folder.named(name).build());
  }

  @Override
  public ItemIdentity createItem(Map<String, Object> values, ErrorCollection errors) throws StructureException {
    String name = getFolderName(values, errors);
    if (name == null)
      return null;
    // The folder is created without an owning structure; getOwnedItem binds it later.
    long id = myFolderManager.createFolder(Folder.named(name).build());
    return CoreIdentities.folder(id);
  }

  @Nullable
  private String getFolderName(Map<String, Object> values, ErrorCollection errors) {
    String name = StructureUtil.getSingleParameter(values, "summary");
    // A missing or blank "summary" adds a field error and returns null, so both creation paths
    // stop without building anything.
    if (StringUtils.isBlank(name)) {
      errors.addError("summary", myHelper.getI18n().getText("s.ext.it.folder.error.name-blank"));
      return null;
    }
    return name;
  }

  @Override
  public void updateItem(ItemIdentity itemId, Map<String, Object> values, ErrorCollection errors) throws StructureException {
    if (!"com.almworks.jira.structure:type-folder".equals(itemId.getItemType())) {
      // should not happen
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " is not a folder ID");
    }
    // A string identity describes a transient folder that has no stored record, so there is
    // nothing to edit.
    if (!itemId.isLongId()) {
      // dummy item
      throw StructureErrors.INVALID_PARAMETER.withMessage(itemId.toString() + " cannot be edited");
    }

    Folder folder = myFolderManager.getFolder(itemId.getLongId());
    if (folder == null) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage("folder " + itemId.toString() + " is not found or not accessible");
    }
    Long structureId = folder.getOwningStructure();

    // View is checked before edit. A user who cannot see the structure gets the same "not found or
    // not accessible" error as for a missing folder.
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.VIEW)) {
      throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage("folder " + itemId.toString() + " is not found or not accessible");
    }
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
      throw StructureErrors.ITEM_EDIT_DENIED.forItem(itemId).withLocalizedMessage("s.item.edit.error.no-edit-perm", structureId);
    }

    String name = StructureUtil.getSingleParameter(values, "summary");
    // A blank name is reported through the error collection rather than thrown, and the folder
    // stays unchanged.
    if (StringUtils.isBlank(name)) {
      errors.addError("summary", myHelper.getI18n().getText("s.ext.it.folder.error.name-blank"));
      return;
    }

    // Copying keeps every other folder property; only the name is replaced.
    myFolderManager.updateFolder(itemId.getLongId(), Folder.copy(folder).setName(name).build());
  }

  @NotNull
  @Override
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    // Only stored folders are rebound; string ids, other types and missing folders come back
    // unchanged.
    if ("com.almworks.jira.structure:type-folder".equals(itemId.getItemType()) && itemId.isLongId()) {
      Folder folder = myFolderManager.getFolder(itemId.getLongId());
      if (folder != null) {
        // The owned version is built once and is used either to overwrite the unowned folder or as
        // the template for a new copy.
        Folder associated = Folder.copy(folder).setOwningStructure(structureId).build();
        if (folder.getOwningStructure() == null)
          myFolderManager.updateFolder(itemId.getLongId(), associated);
        else {
          // Example: folder 4 owned by structure 2, requested for structure 9, yields a new folder
          // owned by 9, and folder 4 stays with 2. With copyIfSame, a request for structure 2 also
          // copies.
          if (copyIfSame || !Objects.equals(folder.getOwningStructure(), structureId)) {
            long id = myFolderManager.createFolder(associated);
            itemId = CoreIdentities.folder(id);
          }
        }
      }
    }
    return itemId;
  }

  @Override
  public void filterDead(ItemIdentitySet items, ItemIdentitySet deadCollector) {
    // Only long ids of the folder type are checked, so string-id folders are never reported dead.
    for (LongIterator it : items.longIds("com.almworks.jira.structure:type-folder")) {
      long id = it.value();
      if (myFolderManager.getFolder(id) == null) {
        deadCollector.add(CoreIdentities.folder(id));
      }
    }
  }

  @Override
  @NotNull
  public ExprValue getField(@NotNull ItemIdentity itemId, @NotNull Folder folder, @NotNull String field, ExprFieldContext context) {
    // "name" is the only field that expressions can read; every other field is undefined.
    if ("name".equals(field))
      return ExprValue.of(folder.getName());
    return SpecialExprValue.UNDEFINED;
  }

  @Nullable
  @Override
  public String getDisplayText(@NotNull Folder item) {
    return item.getName();
  }
}
