package com.almworks.jira.structure.api.row;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.item.ItemResolver;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row whose item is resolved on demand with an {@link ItemResolver}: with the current user's access check,
 * or without it when the access was checked already.
 */
public class SimpleRow extends ShallowRow {
  @NotNull
  private final ItemResolver myResolver;
  private final boolean mySkipAccessCheck;

  public SimpleRow(long rowId, @NotNull ItemIdentity itemId, long semantics, @NotNull ItemResolver resolver) {
    // Public construction always checks access on getItem.
    this(rowId, itemId, semantics, resolver, false);
  }

  /**
   * Private, so access checks can be skipped only through the create methods.
   */
  private SimpleRow(long rowId, @NotNull ItemIdentity itemId, long semantics, @NotNull ItemResolver resolver, boolean skipAccessCheck) {
    super(rowId, itemId, semantics);
    myResolver = resolver;
    mySkipAccessCheck = skipAccessCheck;
  }

  @NotNull
  public static StructureRow create(long rowId, @NotNull ItemIdentity itemId, long semantics, @NotNull ItemResolver resolver) {
    return new SimpleRow(rowId, itemId, semantics, resolver, false);
  }

  @NotNull
  public static StructureRow create(long rowId, @NotNull ItemIdentity itemId, long semantics, @NotNull ItemResolver resolver,
    @Nullable ItemAccessMode access)
  {
    // ITEM_NOT_NEEDED gives a ShallowRow, which does not keep the resolver and whose getItem is
    // always null. A null access acts as NORMAL_ACCESS.
    if (access == ItemAccessMode.ITEM_NOT_NEEDED) return new ShallowRow(rowId, itemId, semantics);
    return new SimpleRow(rowId, itemId, semantics, resolver, access == ItemAccessMode.SKIP_ACCESS_CHECK);
  }

  /**
   * @param accessChecked true if the user's access to the item was checked already
   */
  @NotNull
  public static StructureRow create(long rowId, @NotNull ItemIdentity itemId, long semantics, @NotNull ItemResolver resolver,
    boolean accessChecked)
  {
    return new SimpleRow(rowId, itemId, semantics, resolver, accessChecked);
  }

  @Nullable
  @Override
  public <I> I getItem(@NotNull Class<I> itemClass) {
    // With the check on, the typed resolveItem handles both the access and the class.
    if (!mySkipAccessCheck) return myResolver.resolveItem(getItemId(), itemClass);
    Object item = myResolver.resolveUnchecked(getItemId());
    // resolveUnchecked gives an untyped item, so the class is checked here; a mismatch or null
    // gives null.
    return itemClass.isInstance(item) ? itemClass.cast(item) : null;
  }
}
