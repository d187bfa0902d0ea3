package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.BulkAccessibleItemType;
import com.almworks.jira.structure.api.item.CreatableItemType;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.StructureItemType;
import com.almworks.jira.structure.api.item.StructureOwnedItemType;
import com.almworks.jira.structure.api.item.UpdatableItemType;
import com.almworks.jira.structure.api.row.DummyRow;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.plugin.ModuleDescriptor;

import java.util.Collection;
import java.util.Map;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An item type whose items are generic items (name, description, parameters) kept by the generic item manager.
 * Items are created and updated through the generic item service, which checks the licence and the user's rights;
 * a subclass reads its own values into the item in {@link #readItemValues}. The type's key is the complete key of
 * the item type module that declares the subclass.
 */
public abstract class GenericItemType implements StructureItemType<GenericItem>, BulkAccessibleItemType<GenericItem>,
  CreatableItemType, UpdatableItemType, StructureOwnedItemType<GenericItem>
{
  protected final GenericItemService myGenericItemService;
  protected final GenericItemManager myGenericItemManager;
  protected final StructurePluginHelper myHelper;
  /**
   * Volatile because getItemType fills it lazily without a lock; threads racing on the first call
   * only repeat the same lookup.
   */
  private volatile String myItemType;

  protected GenericItemType(GenericItemService genericItemService, GenericItemManager genericItemManager, StructurePluginHelper helper) {
    myGenericItemService = genericItemService;
    myGenericItemManager = genericItemManager;
    myHelper = helper;
  }

  /** The complete key of the item type module whose class this is. */
  @NotNull
  public String getItemType() {
    String itemType = myItemType;
    if (itemType == null) {
      // Looks for the enabled module whose class is exactly this class, so a subclass does not
      // match its parent's module; the first match wins.
      for (ModuleDescriptor<?> descriptor : ComponentAccessor.getPluginAccessor().getEnabledModuleDescriptorsByClass(ModuleDescriptor.class)) {
        if (descriptor.getModuleClass() == getClass()) {
          itemType = descriptor.getCompleteKey();
          break;
        }
      }
      // Failure is not cached, so every call scans and throws again until such a module is
      // enabled.
      if (itemType == null) throw new IllegalStateException("no item type module of " + getClass().getName());
      myItemType = itemType;
    }
    return itemType;
  }

  @Nullable
  @Override
  public GenericItem accessItem(@NotNull ItemIdentity itemId) {
    // IDs of other types, or IDs that are not long IDs, give null without asking the manager.
    if (!itemId.isLongId() || !getItemType().equals(itemId.getItemType())) return null;
    return myGenericItemManager.getItem(itemId);
  }

  @Override
  public void accessItems(@NotNull Collection<ItemIdentity> itemIds, @NotNull BiConsumer<ItemIdentity, GenericItem> consumer) {
    // Reads one item at a time; IDs accessItem rejects or cannot find are skipped.
    for (ItemIdentity itemId : itemIds) {
      GenericItem item = accessItem(itemId);
      if (item != null) consumer.accept(itemId, item);
    }
  }

  @Override
  public boolean isVisible(@NotNull GenericItem item, @Nullable ApplicationUser user) {
    return myGenericItemManager.isVisible(item, user);
  }

  @Nullable
  public String getDisplayText(@NotNull GenericItem item) {
    return item.getName();
  }

  /**
   * The new item from the request's values ("summary" is the name); null with the errors when they are wrong.
   */
  @Nullable
  private GenericItem buildItem(@Nullable GenericItem existing, @NotNull Map<String, Object> values, @NotNull ErrorCollection errors) {
    // New items start with an empty name; updates start from the stored item, so fields that are
    // not given keep their values.
    GenericItem.Builder builder = existing == null ? GenericItem.named(null) : GenericItem.copy(existing);
    // On create the name is always read from "summary"; on update only when the key is present,
    // otherwise the stored name stays.
    if (existing == null || values.containsKey("summary")) {
      builder.setName(StructureUtil.getSingleParameter(values, "summary"));
    }
    readItemValues(builder, values, existing, errors);
    // Errors that were already in the collection before this call also make it return null.
    return errors.hasAnyErrors() ? null : builder.build();
  }

  /**
   * Reads the type's own values (besides the name) into the item being created or updated; reports wrong ones.
   * Here: the description, and the values under "params" as the item's parameters (those not given are kept).
   */
  protected void readItemValues(GenericItem.Builder builder, Map<String, Object> values, GenericItem existing, ErrorCollection errors) {
    // The description is changed only when its key is present.
    if (values != null && values.containsKey("description")) {
      builder.setDescription(StructureUtil.getSingleParameter(values, "description"));
    }
    Map<String, Object> params = values == null ? null : StructureUtil.toMap(values.get("params"));
    if (params != null) {
      // Merged one by one through setParameter, so a null value removes that parameter and
      // parameters not named stay.
      params.forEach(builder::setParameter);
    }
  }

  @Nullable
  @Override
  public StructureRow createDummyRow(long rowId, long semantics, @NotNull Map<String, Object> values, @NotNull ErrorCollection errors) throws StructureException {
    GenericItem item = buildItem(null, values, errors);
    if (item == null) return null;
    GenericItemService.CreateValidationResult validation = myGenericItemService.validateCreate(getItemType(), item);
    if (!check(validation, errors)) return null;
    // Nothing is stored here: the item is only validated and carried by the row.
    return new DummyRow(rowId, ItemIdentity.longId(getItemType(), -1), semantics, item);
  }

  @Nullable
  @Override
  public ItemIdentity createItem(@NotNull Map<String, Object> values, @NotNull ErrorCollection errors) throws StructureException {
    GenericItem item = buildItem(null, values, errors);
    if (item == null) return null;
    GenericItemService.CreateValidationResult validation = myGenericItemService.validateCreate(getItemType(), item);
    if (!check(validation, errors)) return null;
    // Runs only after a clean validation; create's own errors or exception go through check as
    // well.
    GenericItemService.GenericItemResult result = myGenericItemService.create(validation);
    return check(result, errors) ? result.getItemId() : null;
  }

  @Override
  public void updateItem(@NotNull ItemIdentity itemId, @NotNull Map<String, Object> values, @NotNull ErrorCollection errors) throws StructureException {
    GenericItemService.GenericItemResult existing = myGenericItemService.getItem(itemId);
    // Errors are copied when the read failed; a missing item with no errors ends the update
    // without a report.
    if (!check(existing, errors) || existing.getGenericItem() == null) return;
    GenericItem item = buildItem(existing.getGenericItem(), values, errors);
    if (item == null) return;
    GenericItemService.UpdateValidationResult validation = myGenericItemService.validateUpdate(itemId, item);
    if (!check(validation, errors)) return;
    // The update result's errors are copied into errors; nothing is returned to the caller.
    check(myGenericItemService.update(validation), errors);
  }

  /** A generic item belongs to the structure it is put into (its owning structure); in another one it is a copy. */
  @NotNull
  @Override
  public ItemIdentity getOwnedItem(@NotNull ItemIdentity itemId, long structureId, boolean copyIfSame) throws StructureException {
    return myGenericItemManager.getOwnedItem(itemId, structureId, copyIfSame);
  }

  /** False with the errors copied when the result has them; throws the result's exception. */
  private static boolean check(GenericItemService.ExceptionSupportResult result, ErrorCollection errors) throws StructureException {
    // The exception goes first: a result with both an exception and errors throws, and its errors
    // are not copied.
    if (result.getException() != null) throw result.getException();
    if (result.getErrorCollection().hasAnyErrors()) {
      errors.addErrorCollection(result.getErrorCollection());
      return false;
    }
    return true;
  }
}
