/*
 * Looks up a named field on an input value, either as a chained step over a stream of values or as
 * a two-argument call. Both entry points pass the input, the field name and the arguments object
 * (as ExprFunctionSupport) into apply0. An array whose flattened items are all entities is
 * resolved with one batched getFieldValues call. Any other input goes through GetFieldVisitor,
 * which reads entity fields or struct entries and maps over one array level.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.AbstractExprValueVisitor;
import com.almworks.jira.structure.expr.value.ArrayExprValue;
import com.almworks.jira.structure.expr.value.EntityExprValue;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.expr.value.StructExprValue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DereferenceFunction implements ExprChainableFunction {
  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1);
    // The streamed values are gathered into one array, so the chained form takes the same path as
    // an explicit array argument; the single argument is the field name.
    final ExprValue input = ArrayExprValue.wrap(stream.collect(Collectors.toList()));
    final String field = arguments.getString(0);
    // The cast requires the arguments object to also implement ExprFunctionSupport; otherwise a
    // ClassCastException is thrown.
    return apply0(input, field, (ExprFunctionSupport) arguments);
  }

  @Override
  @Nullable
  public ExprValue apply(@NotNull ExprFunctionArguments arguments) {
    arguments.require(2);
    final ExprValue input = arguments.get(0);
    final String field = arguments.getString(1);
    return apply0(input, field, (ExprFunctionSupport) arguments);
  }

  private ExprValue apply0(ExprValue input, String field, ExprFunctionSupport efs) {
    // A null field name is turned into INVALID_VALUE_ERROR, thrown as ErrorValueException instead
    // of being returned.
    if (field == null) {
      throw new ErrorValueException(SpecialExprValue.INVALID_VALUE_ERROR);
    }
    // Example: [[e1, e2], e3] flattens to e1, e2, e3, all entities, so one lookup with three
    // identities is made. An empty array also matches, since allMatch is true on an empty stream.
    // The stream is built again on the next line because the first one is consumed.
    if (input instanceof ArrayExprValue && input.recursiveFlattenAndCompact().allMatch(v -> v instanceof EntityExprValue)) {
      List<ItemIdentity> itemIdentities = input.recursiveFlattenAndCompact().map(v -> ((EntityExprValue) v).getItemIdentity()).collect(Collectors.toList());
      return ArrayExprValue.wrap(efs.getFieldValues(itemIdentities, field));

    } else {
      GetFieldVisitor visitor = new GetFieldVisitor(efs, field);
      return input.accept(visitor);
    }
  }


  /**
   * myDepth makes each visitor stateful, so one instance must not be used by two evaluations at
   * once.
   */
  static class GetFieldVisitor extends AbstractExprValueVisitor<ExprValue> {
    private final String myField;
    private final ExprFunctionSupport myInternal;
    private int myDepth = 0;

    public GetFieldVisitor(ExprFunctionSupport efs, String field) {
      super(SpecialExprValue.UNDEFINED);
      myField = field;
      myInternal = efs;
    }

    @Override
    public ExprValue visitEntity(EntityExprValue entityExprValue) {
      return maybeFlatten(myInternal.getFieldValue(entityExprValue.getItemIdentity(), myField));
    }

    @Override
    public ExprValue visitStruct(StructExprValue structExprValue) {
      return maybeFlatten(structExprValue.getValue(myField));
    }

    @Override
    public ExprValue visitArray(ArrayExprValue arrayExprValue) {
      // An array met while already inside an array yields UNDEFINED, so only the outermost array
      // is mapped over.
      if (myDepth != 0) {
        return SpecialExprValue.UNDEFINED;
      }
      myDepth++;
      // Each element's result is flattened too, so field values that are themselves arrays merge
      // into one flat list.
      List<ExprValue> values = arrayExprValue.recursiveFlattenAndCompact()
        .flatMap(ev -> ev.accept(this).recursiveFlattenAndCompact())
        .collect(Collectors.toList());
      ExprValue result = ArrayExprValue.wrap(values);
      // Depth is restored so the same visitor can handle a later top-level array.
      myDepth--;
      return result;
    }

    /**
     * An array result is rebuilt only if it holds undefined, error or nested array items;
     * otherwise it is returned unchanged.
     */
    private ExprValue maybeFlatten(ExprValue input) {
      // flatten only when needed
      if (input instanceof ArrayExprValue &&
        input.toArrayValue().stream().anyMatch(ev -> ev.isUndefined() || ev.isError() || ev instanceof ArrayExprValue)) {
        return ArrayExprValue.wrap(input.recursiveFlattenAndCompact().collect(Collectors.toList()));
      }
      return input;
    }
  }
}
