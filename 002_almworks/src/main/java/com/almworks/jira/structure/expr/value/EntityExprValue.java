package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;

import org.jetbrains.annotations.NotNull;

/**
 * An item (issue, user, version...) known by its identity; its fields are read by dereference.
 */
public class EntityExprValue extends ExprValue {
  @NotNull private final ItemIdentity myItemIdentity;

  public EntityExprValue(@NotNull ItemIdentity itemIdentity) {
    myItemIdentity = itemIdentity;
  }

  public static EntityExprValue of(@NotNull ItemIdentity itemIdentity) {
    return new EntityExprValue(itemIdentity);
  }

  @NotNull
  public ItemIdentity getItemIdentity() {
    return myItemIdentity;
  }

  @Override
  public boolean isFalsy() {
    // An item is always truthy.
    return false;
  }

  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    return visitor.visitEntity(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Two entities are equal when they have the same identity.
    return myItemIdentity.equals(((EntityExprValue) o).myItemIdentity);
  }

  @Override
  public int hashCode() {
    return myItemIdentity.hashCode();
  }
}
