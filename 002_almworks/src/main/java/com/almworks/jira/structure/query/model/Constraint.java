package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.StructureQueryConstraint;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A query constraint named in the query ({@code name(arguments)}), taken from the context's constraint registry; a
 * name no constraint has matches nothing (validation reports it).
 */
public class Constraint implements UnaryRelation {
  private final String myName;
  private final List<String> myArguments;

  public Constraint(@NotNull String name, @NotNull List<String> arguments) {
    myName = name;
    // The list is wrapped, not copied, so later changes the caller makes to it still show through.
    myArguments = Collections.unmodifiableList(arguments);
  }

  public String getName() {
    return myName;
  }

  public List<String> getArguments() {
    return myArguments;
  }

  @Override
  public Sequence eval(IntIterator X, QueryContextImpl context) {
    // The lookup happens on every evaluation, so a query sees the registry as it is when it runs,
    // not when it was parsed.
    StructureQueryConstraint constraint = context.getConstraintRegistry().getConstraint(myName);
    // An unknown name yields an empty result rather than an error.
    if (constraint == null)
      return Sequence.EMPTY;
    return new IntIteratorSequence(constraint.filter(X, myArguments, context));
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onConstraint.la(this);
  }
}
