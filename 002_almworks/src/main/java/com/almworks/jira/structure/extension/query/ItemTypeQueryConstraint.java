/*
 * Binds the item constraint to one fixed item type: subclasses supply the type name, and validate
 * and filter prepend it to the caller's arguments before delegating. The caller therefore gives
 * only the optional search expression, and the prepended name goes through the same type parsing
 * as a typed-in one.
 */
package com.almworks.jira.structure.extension.query;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.atlassian.jira.util.MessageSet;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

abstract class ItemTypeQueryConstraint implements StructureQueryConstraint {
  private final ItemQueryConstraint myItemQueryConstraint;

  ItemTypeQueryConstraint(ItemQueryConstraint itemQueryConstraint) {
    myItemQueryConstraint = itemQueryConstraint;
  }

  public abstract String getItemType();

  @Override
  public MessageSet validate(@NotNull List<String> arguments) {
    return myItemQueryConstraint.validate(adapt(arguments));
  }

  @Override
  public Sequence filter(@NotNull IntIterator indices, @NotNull List<String> arguments, @NotNull QueryContext context) {
    return myItemQueryConstraint.filter(indices, adapt(arguments), context);
  }

  private List<String> adapt(List<String> arguments) {
    // No user arguments leaves just the type, so the delegate filters by type alone; two user
    // arguments make three, which fails the delegate's count check.
    return ImmutableList.<String>builder().add(getItemType()).addAll(arguments).build();
  }
}
