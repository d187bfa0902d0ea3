/*
 * Adapts the item constraint to folders. It prepends the folder item type's full name to the
 * caller's arguments and passes validation and filtering on to ItemQueryConstraint, so the
 * caller's optional single argument becomes the summary criterion.
 */
package com.almworks.jira.structure.jql.constraint;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api2g.query.QueryContext;
import com.almworks.jira.structure.api2g.query.StructureQueryConstraint;
import com.atlassian.jira.util.MessageSet;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FolderQueryConstraint implements StructureQueryConstraint {
  private final ItemQueryConstraint myItemQueryConstraint;

  public FolderQueryConstraint(ItemQueryConstraint itemQueryConstraint) {
    myItemQueryConstraint = itemQueryConstraint;
  }

  /**
   * E.g. ("foo") becomes ("com.almworks.jira.structure:type-folder", "foo"), and an empty list
   * becomes a type-only search.
   */
  private static List<String> adapt(List<String> arguments) {
    return ImmutableList.<String>builder()
      .add("com.almworks.jira.structure:type-folder")
      .addAll(arguments)
      .build();
  }

  @Override
  public MessageSet validate(@NotNull List<String> arguments) {
    return myItemQueryConstraint.validate(adapt(arguments));
  }

  @Override
  public Sequence filter(@NotNull final IntIterator indices, @NotNull List<String> arguments,
    @NotNull QueryContext context)
  {
    return myItemQueryConstraint.filter(indices, adapt(arguments), context);
  }
}
