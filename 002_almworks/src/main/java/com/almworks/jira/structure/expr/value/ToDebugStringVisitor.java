/*
 * Renders an expression value as readable text by appending it to a StringBuilder supplied by the
 * caller. Arrays and structs are written by recursing into their elements with this same visitor,
 * so nesting is rendered to any depth. Every visit method returns null and only appends. Errors
 * appear as error(code) and undefined appears as undefined.
 */
package com.almworks.jira.structure.expr.value;

import java.util.Map;

/**
 * Produces debug strings; struct entries are written in key order.
 */
class ToDebugStringVisitor implements ExprValueVisitor<Void> {
  /**
   * Shared by every nested visit and owned by the caller. Text already in it stays at the front of
   * the result.
   */
  private final StringBuilder myStringBuilder;

  ToDebugStringVisitor(StringBuilder stringBuilder) {
    myStringBuilder = stringBuilder;
  }

  /**
   * Returns the whole builder contents, including anything appended before this call. Reusing an
   * instance therefore accumulates output.
   */
  public String visit(ExprValue value) {
    value.accept(this);
    return myStringBuilder.toString();
  }

  @Override
  public Void visitNumber(NumberExprValue numberExprValue) {
    myStringBuilder.append(numberExprValue.toStringValue());
    return null;
  }

  @Override
  public Void visitString(StringExprValue stringExprValue) {
    stringExprValue.toStringBuilder(myStringBuilder);
    return null;
  }

  @Override
  public Void visitArray(ArrayExprValue arrayExprValue) {
    myStringBuilder.append('[');
    boolean first = true;
    // Unlike string coercion, every element is written here, including undefined and nested
    // arrays. For example, [1, [], undefined] is written as "[1, [], undefined]", assuming 1
    // prints as "1".
    for (ExprValue value : arrayExprValue.toArrayValue()) {
      if (!first) {
        myStringBuilder.append(", ");
      }
      value.accept(this);
      first = false;
    }
    myStringBuilder.append(']');
    return null;
  }

  @Override
  public Void visitEntity(EntityExprValue entityExprValue) {
    myStringBuilder.append(entityExprValue.getItemIdentity().toSimplifiedString());
    return null;
  }

  @Override
  public Void visitStruct(StructExprValue structExprValue) {
    // An empty struct is handled early so it prints as {} without entering the loop.
    if (structExprValue.getMap().isEmpty()) {
      myStringBuilder.append("{}");
      return null;
    }

    myStringBuilder.append('{');
    boolean first = true;
    // The for-each calls this Iterable once, so the entries are sorted a single time. The map
    // itself is not reordered. For example, {b: undefined, a: []} prints as {a: [], b: undefined}.
    Iterable<Map.Entry<String, ExprValue>> sortedEntries = () ->
      structExprValue.getMap().entrySet().stream()
        .sorted(Map.Entry.comparingByKey())
        .iterator();
    for (Map.Entry<String, ExprValue> entry : sortedEntries) {
      if (!first) {
        myStringBuilder.append(", ");
      }
      // Keys are written bare, without quotes or escaping.
      myStringBuilder.append(entry.getKey());
      myStringBuilder.append(": ");
      entry.getValue().accept(this);
      first = false;
    }
    myStringBuilder.append('}');
    return null;
  }

  @Override
  public Void visitLambda(LambdaExprValue lambdaExprValue) {
    // The lambda appends its own text directly into the shared builder.
    lambdaExprValue.getLambda().toString(myStringBuilder);
    return null;
  }

  @Override
  public Void visitError(SpecialExprValue specialExprValue) {
    myStringBuilder.append("error(");
    myStringBuilder.append(specialExprValue.getErrorCode());
    myStringBuilder.append(")");
    return null;
  }

  @Override
  public Void visitUndefined() {
    myStringBuilder.append("undefined");
    return null;
  }
}
