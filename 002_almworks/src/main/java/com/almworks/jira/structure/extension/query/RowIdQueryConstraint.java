/*
 * Matches rows by the numeric row id given as the only argument. validate reports a wrong argument
 * count or parse errors as localized messages; filter parses again and keeps each index whose row
 * id equals the value, or returns no rows when the argument is invalid.
 */
package com.almworks.jira.structure.extension.query;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.query.QueryContext;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;
import com.almworks.jira.structure.api.query.StructureQueryConstraints;
import com.atlassian.fugue.Either;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RowIdQueryConstraint implements StructureQueryConstraint {
  private final StructurePluginHelper myHelper;

  public RowIdQueryConstraint(StructurePluginHelper helper) {
    myHelper = helper;
  }

  @Override
  public MessageSet validate(@NotNull List<String> arguments) {
    MessageSet mset = new MessageSetImpl();
    if (StructureQueryConstraints.validateArgumentCount(arguments, 1, 1, mset).hasAnyErrors())
      return mset;
    Either<String, Long> parseResult = parse(arguments.get(0));
    if (parseResult.isLeft())
      mset.addErrorMessage(parseResult.left().get());
    return mset;
  }

  private Either<String, Long> parse(String argument) {
    try {
      // Ids must be positive: "0" or "-5" give the invalid error, while "abc" or a number beyond
      // long range gives the not-a-number error.
      long rowId = Long.parseLong(argument);
      if (rowId <= 0)
        return error("s.jql.constraints.rowId.error.invalid", rowId);
      else
        return Either.right(rowId);
    } catch (NumberFormatException e) {
      return error("s.jql.constraints.rowId.error.nan", argument);
    }
  }

  private Either<String, Long> error(String key, Object param) {
    return Either.left(myHelper.getI18n().getText(key, param));
  }

  @Override
  public Sequence filter(@NotNull IntIterator indices, @NotNull List<String> arguments, @NotNull final QueryContext context) {
    // No count check happens here, so at least one argument is assumed; validate is where a wrong
    // count is caught.
    Either<String, Long> parseResult = parse(arguments.get(0));
    if (parseResult.isLeft())
      return Sequence.EMPTY;
    final long rowId = parseResult.right().get();
    return new SimpleFilter(indices) {
      @Override
      public boolean matches(int index) {
        return context.rowId(index) == rowId;
      }
    };
  }
}
