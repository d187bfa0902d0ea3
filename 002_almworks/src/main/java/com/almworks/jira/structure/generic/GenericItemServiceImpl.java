/*
 * Implements a validate-then-act service for generic items. Each validate method runs its checks
 * in a fixed order, which can include license, app access for the current user, identity form,
 * existence, visibility and edit permission on the owning structure. It stops at the first failure
 * and returns a validation result holding that StructureException. The matching create, update or
 * delete call invokes the item manager only when the validation is valid; otherwise it copies the
 * validation's errors and exception into its result. getItem only looks items up and has no
 * license check. Every result is assembled through the private builder.
 */
package com.almworks.jira.structure.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.generic.GenericItem;
import com.almworks.jira.structure.api.item.generic.GenericItemManager;
import com.almworks.jira.structure.api.item.generic.GenericItemService;
import com.almworks.jira.structure.api.permissions.PermissionLevel;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.almworks.jira.structure.api.error.StructureErrors.*;

public class GenericItemServiceImpl implements GenericItemService {
  private final GenericItemManager myGenericItemManager;
  private final StructureManager myStructureManager;
  private final StructureLicenseManager myStructureLicenseManager;
  private final StructurePluginHelper myHelper;

  public GenericItemServiceImpl(GenericItemManager genericItemManager, StructureManager structureManager,
      StructureLicenseManager structureLicenseManager, StructurePluginHelper helper)
  {
    myGenericItemManager = genericItemManager;
    myStructureManager = structureManager;
    myStructureLicenseManager = structureLicenseManager;
    myHelper = helper;
  }

  @NotNull
  @Override
  public GenericItemResult getItem(@NotNull ItemIdentity itemId) {
    // The access check runs before any lookup, so a user without app access learns nothing about
    // whether the item exists.
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return new GenericItemResultBuilder()
          .setException(STRUCTURE_PLUGIN_ACCESS_DENIED
              .withMessage("User has no access to Structure app"))
          .build();
    }

    GenericItem genericItem = myGenericItemManager.getItem(itemId);
    if (genericItem == null) {
      return new GenericItemResultBuilder()
          .setException(ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId)
              .withMessage(itemId + " is not found")).build();
    }

    ApplicationUser user = StructureAuth.getUser();
    // When the item exists but is hidden from the current user, the result still carries the item
    // alongside the exception, so callers must look at the exception rather than at whether an
    // item is present.
    if (!myGenericItemManager.isVisible(genericItem, user)) {
      return new GenericItemResultBuilder().setGenericItem(genericItem)
          .setException(ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId)
              .withMessage(itemId + " is not accessible")).build();
    }

    // On success the result holds the item with no exception; its item id is left null, since only
    // create sets one.
    return new GenericItemResultBuilder().setGenericItem(genericItem).build();
  }

  @NotNull
  public CreateValidationResult validateCreate(@NotNull String itemType, @NotNull GenericItem genericItem) {
    // License comes before app access; each failed check returns at once with an empty error
    // collection, so only the first failing check is ever reported.
    if (!myStructureLicenseManager.isLicensed()) {
      return new CreateValidationResult(new SimpleErrorCollection(),
          LICENSE_PROBLEM.withMessage("Structure app isn't fully licensed"), itemType, genericItem);
    }
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return new CreateValidationResult(new SimpleErrorCollection(),
          STRUCTURE_PLUGIN_ACCESS_DENIED.withMessage("User has no access to Structure app"), itemType, genericItem);
    }
    ApplicationUser user = StructureAuth.getUser();
    // A null user is treated as anonymous and rejected, so creation needs a logged-in user.
    if (user == null) {
      return new CreateValidationResult(new SimpleErrorCollection(),
          CREATE_ITEM_FAILED.withMessage(itemType +" item can't be created by anonymous user"), itemType, genericItem);
    }
    // Neither itemType nor the item's contents are checked here; the result passes a null
    // exception and an empty error collection.
    return new CreateValidationResult(new SimpleErrorCollection(), null, itemType, genericItem);
  }

  @NotNull
  public GenericItemResult create(@NotNull CreateValidationResult validation) {
    // A StructureException thrown by createItem is returned inside the result instead of
    // propagating, and on success the result carries only the new item id.
    if (validation.isValid()) {
      try {
        ItemIdentity itemId = myGenericItemManager.createItem(validation.getItemType(), validation.getGenericItem());
        return new GenericItemResultBuilder().setItemId(itemId).build();
      } catch (StructureException e) {
        return new GenericItemResultBuilder().setException(e).build();
      }
    }
    // For an invalid validation the manager is not called, and the validation's errors and
    // exception are passed on unchanged.
    return new GenericItemResultBuilder().setErrors(validation.getErrorCollection())
        .setException(validation.getException()).build();
  }

  @NotNull
  @Override
  public UpdateValidationResult validateUpdate(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem) {
    // The license failure here uses a localized message key, whereas create and delete use a plain
    // message.
    if (!myStructureLicenseManager.isLicensed()) {
      return exceptionUpdateValidation(itemId, genericItem,
          LICENSE_PROBLEM.withLocalizedMessage("s.item.edit.error.s-no-license"));
    }
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return exceptionUpdateValidation(itemId, genericItem,
          STRUCTURE_PLUGIN_ACCESS_DENIED.withMessage("User has no access to Structure app"));
    }

    // Only items identified by a long id can be updated; other identity forms are rejected before
    // any lookup.
    if (!itemId.isLongId()) {
      return exceptionUpdateValidation(itemId, genericItem,
          INVALID_PARAMETER.withMessage(itemId + " is not a long ID"));
    }

    GenericItem existing = myGenericItemManager.getItem(itemId);
    if (existing == null) {
      return exceptionUpdateValidation(itemId, genericItem,
          ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(itemId + " is not found or not accessible"));
    }
    Long structureId = existing.getOwningStructure();

    // Visibility and edit permission are checked only when the item belongs to a structure, so an
    // existing item without an owning structure passes. For example, an item owned by structure 12
    // that the user can see but not edit yields ITEM_EDIT_DENIED, with 12 passed to the localized
    // message.
    if (structureId != null) {
      // A hidden item gets the same "not found or not accessible" error as a missing one, so the
      // response does not reveal that the item exists.
      if (!myGenericItemManager.isVisible(existing, StructureAuth.getUser())) {
        return exceptionUpdateValidation(itemId, genericItem,
            ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(itemId + " is not found or not accessible"));
      }
      if (!myStructureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
        return exceptionUpdateValidation(itemId, genericItem,
            ITEM_EDIT_DENIED.forItem(itemId).withLocalizedMessage("s.item.edit.error.no-edit-perm", structureId));
      }
    }
    return new UpdateValidationResult(new SimpleErrorCollection(), null, itemId, genericItem);
  }

  @Override
  @NotNull
  public GenericItemResult update(@NotNull UpdateValidationResult validation) {
    if (validation.isValid()) {
      try {
        myGenericItemManager.updateItem(validation.getItemId(), validation.getGenericItem());
        // A successful update returns a result with no item id, no item and no exception.
        return new GenericItemResultBuilder().build();
      } catch (StructureException e) {
        return new GenericItemResultBuilder().setException(e).build();
      }
    }
    return new GenericItemResultBuilder().setErrors(validation.getErrorCollection())
        .setException(validation.getException()).build();
  }

  @Override
  @NotNull
  public DeleteValidationResult validateDelete(@NotNull ItemIdentity itemId) {
    if (!myStructureLicenseManager.isLicensed()) {
      return exceptionDeleteValidation(itemId,
          LICENSE_PROBLEM.withMessage("Structure app isn't fully licensed"));
    }
    if (!myHelper.isStructureAvailableToCurrentUser()) {
      return exceptionDeleteValidation(itemId,
          STRUCTURE_PLUGIN_ACCESS_DENIED.withMessage("User has no access to Structure app"));
    }

    if (!itemId.isLongId()) {
      return exceptionDeleteValidation(itemId,
          INVALID_PARAMETER.withMessage(itemId + " is not a long ID"));
    }

    GenericItem existing = myGenericItemManager.getItem(itemId);
    if (existing == null) {
      return exceptionDeleteValidation(itemId,
          ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(itemId + " is not found or not accessible"));
    }

    // Unlike update, delete checks visibility and structure edit permission for every item,
    // whatever its owning structure.
    if (!myGenericItemManager.isVisible(existing, StructureAuth.getUser())) {
      return exceptionDeleteValidation(itemId,
          ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(itemId + " is not found or not accessible"));
    }

    Long structureId = existing.getOwningStructure();
    if (!myStructureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
      return exceptionDeleteValidation(itemId,
          ITEM_EDIT_DENIED.forItem(itemId).withLocalizedMessage("s.item.edit.error.no-edit-perm", structureId));
    }
    return new DeleteValidationResult(new SimpleErrorCollection(), null, itemId);
  }

  @NotNull
  @Override
  public GenericItemResult delete(@NotNull DeleteValidationResult validation) {
    if (validation.isValid()) {
      try {
        myGenericItemManager.deleteItem(validation.getItemId());
        return new GenericItemResultBuilder().build();
      } catch (StructureException e) {
        return new GenericItemResultBuilder().setException(e).build();
      }
    }
    return new GenericItemResultBuilder().setErrors(validation.getErrorCollection())
        .setException(validation.getException()).build();
  }

  /**
   * Packs a failed check into a validation result with an empty error collection, keeping the
   * original inputs alongside the exception.
   */
  private UpdateValidationResult exceptionUpdateValidation(
      ItemIdentity itemId, GenericItem genericItem, StructureException e)
  {
    return new UpdateValidationResult(new SimpleErrorCollection(), e, itemId, genericItem);
  }

  private DeleteValidationResult exceptionDeleteValidation(
      ItemIdentity itemId, StructureException e)
  {
    return new DeleteValidationResult(new SimpleErrorCollection(), e, itemId);
  }

  /**
   * One-shot builder whose setters return the builder for chaining; any field that is never set
   * stays null, except the errors.
   */
  private static class GenericItemResultBuilder {
    private ErrorCollection myErrors;
    private StructureException myException;
    private ItemIdentity myItemId;
    private GenericItem myGenericItem;

    GenericItemResultBuilder setErrors(@NotNull ErrorCollection errors) {
      myErrors = errors;
      return this;
    }

    GenericItemResultBuilder setException(@Nullable StructureException exception) {
      myException = exception;
      return this;
    }

    GenericItemResultBuilder setGenericItem(@Nullable GenericItem genericItem) {
      myGenericItem = genericItem;
      return this;
    }

    GenericItemResultBuilder setItemId(@Nullable ItemIdentity itemId) {
      myItemId = itemId;
      return this;
    }

    GenericItemResult build() {
      // Errors default to an empty collection, so a built result never holds null errors even when
      // only an exception, or nothing at all, was set.
      if (myErrors == null) {
        myErrors = new SimpleErrorCollection();
      }
      return new GenericItemResult(myErrors, myException, myItemId, myGenericItem);
    }
  }
}
