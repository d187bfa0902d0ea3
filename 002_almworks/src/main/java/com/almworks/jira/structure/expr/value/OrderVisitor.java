/*
 * Builds a ComparableTuple sort key for an expression value. Each tuple starts with a fixed
 * integer prefix for the value's kind, so values of different kinds already differ at the first
 * element. Entity keys come from the constructor's function, which is applied to the item
 * identity. ComparableTuple.NIL is passed to the superclass constructor.
 */
package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.ComparableTuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Function;
import java.util.stream.Collectors;

public class OrderVisitor extends AbstractExprValueVisitor<ComparableTuple> {
  private static final int NUMBER_PREFIX = 1;
  private static final int STRING_PREFIX = 2;
  private static final int ENTITY_PREFIX = 3;
  private static final int ARRAY_PREFIX = 4;
  private final Function<ItemIdentity, ComparableTuple> myTupleFunction;

  public OrderVisitor(Function<ItemIdentity, ComparableTuple> tupleFunction) {
    super(ComparableTuple.NIL);
    myTupleFunction = tupleFunction;
  }

  @Override
  public ComparableTuple visitArray(ArrayExprValue arrayExprValue) {
    // Nested arrays are skipped, and elements whose tuple is NIL are dropped. For example, [3,
    // "a", [1]] gives (4, (1, 3.0), (2, "a")).
    ArrayList<Object> list = arrayExprValue.toArrayValue().stream()
      .filter(e -> !(e instanceof ArrayExprValue))
      .map(e -> e.accept(this))
      .filter(ct -> ct != ComparableTuple.NIL)
      .collect(Collectors.toCollection(ArrayList::new));
    // The prefix is inserted after the elements are mapped, so it ends up first.
    list.add(0, ARRAY_PREFIX);
    return ComparableTuple.of(list);
  }

  @Override
  public ComparableTuple visitNumber(NumberExprValue numberExprValue) {
    // Numbers are compared as double values, so 1.0 and 1.00 give equal tuples.
    return ComparableTuple.of(Arrays.asList(NUMBER_PREFIX, numberExprValue.getNumber().doubleValue()));
  }

  @Override
  public ComparableTuple visitString(StringExprValue stringExprValue) {
    return ComparableTuple.of(Arrays.asList(STRING_PREFIX, stringExprValue.getString()));
  }

  @Override
  public ComparableTuple visitEntity(EntityExprValue entityExprValue) {
    ItemIdentity itemId = entityExprValue.getItemIdentity();
    ComparableTuple tuple = myTupleFunction.apply(itemId);
    // The item type comes before the function's tuple, so entities group by type first.
    return ComparableTuple.of(Arrays.asList(ENTITY_PREFIX, itemId.getItemType(), tuple));
  }
}
