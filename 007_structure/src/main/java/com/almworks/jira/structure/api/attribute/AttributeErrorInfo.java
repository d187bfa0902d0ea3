package com.almworks.jira.structure.api.attribute;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The first failure met while loading an attribute: where it happened and why.
 */
public final class AttributeErrorInfo {
  @NotNull
  private final AttributeSpec<?> myAttributeSpec;
  /**
   * Row, item and exception may each be null; toString then prints "null" in their place.
   */
  @Nullable
  private final Long myRowId;
  @Nullable
  private final ItemIdentity myItemId;
  @Nullable
  private final Throwable myException;

  public AttributeErrorInfo(@NotNull AttributeSpec<?> attributeSpec, @Nullable Long rowId, @Nullable ItemIdentity itemId,
    @Nullable Throwable exception)
  {
    myAttributeSpec = attributeSpec;
    myRowId = rowId;
    myItemId = itemId;
    myException = exception;
  }

  @NotNull
  public AttributeSpec<?> getAttributeSpec() {
    return myAttributeSpec;
  }

  @Nullable
  public Long getRowId() {
    return myRowId;
  }

  @Nullable
  public ItemIdentity getItemId() {
    return myItemId;
  }

  @Nullable
  public Throwable getException() {
    return myException;
  }

  /**
   * Null both when there is no exception and when the exception has no message.
   */
  @Nullable
  public String getMessage() {
    return myException == null ? null : myException.getMessage();
  }

  @Override
  public String toString() {
    return myAttributeSpec + " failed at row " + myRowId + " item " + myItemId + ": " + myException;
  }
}
