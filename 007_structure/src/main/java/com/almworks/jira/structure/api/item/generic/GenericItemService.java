package com.almworks.jira.structure.api.item.generic;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.atlassian.jira.util.ErrorCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, reads, updates and deletes generic items with the checks of the current user's rights: validate first,
 * then run the validated change.
 */
public interface GenericItemService {
  @NotNull
  CreateValidationResult validateCreate(@NotNull String itemType, @NotNull GenericItem genericItem);

  /**
   * Takes a validateCreate result; GenericItemType calls this only when the validation has neither
   * an exception nor errors.
   */
  @NotNull
  GenericItemResult create(@NotNull CreateValidationResult validation);

  GenericItemResult getItem(@NotNull ItemIdentity itemId);

  UpdateValidationResult validateUpdate(@NotNull ItemIdentity itemId, @NotNull GenericItem genericItem);

  @NotNull
  GenericItemResult update(@NotNull UpdateValidationResult validation);

  @NotNull
  DeleteValidationResult validateDelete(@NotNull ItemIdentity itemId);

  GenericItemResult delete(@NotNull DeleteValidationResult validation);

  /** Errors of a validation or an operation: an error collection and an exception, either may be empty. */
  abstract class ExceptionSupportResult {
    @NotNull
    private final ErrorCollection myErrorCollection;
    @Nullable
    private final StructureException myException;

    /**
     * An empty error collection stands for no errors; it must not be null.
     */
    protected ExceptionSupportResult(@NotNull ErrorCollection errorCollection, @Nullable StructureException exception) {
      myErrorCollection = errorCollection;
      myException = exception;
    }

    @NotNull
    public ErrorCollection getErrorCollection() {
      return myErrorCollection;
    }

    @Nullable
    public StructureException getException() {
      return myException;
    }

    /**
     * Both must be empty: an exception alone, or any error message, makes the result invalid.
     */
    public boolean isValid() {
      return myException == null && !myErrorCollection.hasAnyErrors();
    }
  }

  /**
   * The item ID and the item are nullable; GenericItemType's updateItem stops without error when
   * the item is null.
   */
  class GenericItemResult extends ExceptionSupportResult {
    @Nullable
    private final ItemIdentity myItemId;
    @Nullable
    private final GenericItem myGenericItem;

    public GenericItemResult(@NotNull ErrorCollection errors, @Nullable StructureException exception, @Nullable ItemIdentity itemId,
      @Nullable GenericItem genericItem)
    {
      super(errors, exception);
      myItemId = itemId;
      myGenericItem = genericItem;
    }

    @Nullable
    public ItemIdentity getItemId() {
      return myItemId;
    }

    @Nullable
    public GenericItem getGenericItem() {
      return myGenericItem;
    }
  }

  /**
   * Carries the type and item that were validated, so create acts on exactly those.
   */
  class CreateValidationResult extends ExceptionSupportResult {
    @NotNull
    private final String myItemType;
    @NotNull
    private final GenericItem myGenericItem;

    public CreateValidationResult(@NotNull ErrorCollection errors, @Nullable StructureException exception, @NotNull String itemType,
      @NotNull GenericItem genericItem)
    {
      super(errors, exception);
      myItemType = itemType;
      myGenericItem = genericItem;
    }

    @NotNull
    public String getItemType() {
      return myItemType;
    }

    @NotNull
    public GenericItem getGenericItem() {
      return myGenericItem;
    }
  }

  /**
   * Carries the item ID and new item that were validated, so update acts on exactly those.
   */
  class UpdateValidationResult extends ExceptionSupportResult {
    @NotNull
    private final ItemIdentity myItemId;
    @NotNull
    private final GenericItem myGenericItem;

    public UpdateValidationResult(@NotNull ErrorCollection errors, @Nullable StructureException exception, @NotNull ItemIdentity itemId,
      @NotNull GenericItem genericItem)
    {
      super(errors, exception);
      myItemId = itemId;
      myGenericItem = genericItem;
    }

    @NotNull
    public ItemIdentity getItemId() {
      return myItemId;
    }

    @NotNull
    public GenericItem getGenericItem() {
      return myGenericItem;
    }
  }

  /**
   * Carries the item ID that was validated, so delete acts on exactly that item.
   */
  class DeleteValidationResult extends ExceptionSupportResult {
    @NotNull
    private final ItemIdentity myItemId;

    public DeleteValidationResult(@NotNull ErrorCollection errors, @Nullable StructureException exception, @NotNull ItemIdentity itemId) {
      super(errors, exception);
      myItemId = itemId;
    }

    @NotNull
    public ItemIdentity getItemId() {
      return myItemId;
    }
  }
}
