package com.almworks.jira.structure.expr.value;

/**
 * Visits the kinds of expression values; errors and undefined come as special values.
 */
public interface ExprValueVisitor<T> {
  T visitNumber(NumberExprValue numberExprValue);

  T visitString(StringExprValue stringExprValue);

  T visitArray(ArrayExprValue arrayExprValue);

  T visitStruct(StructExprValue structExprValue);

  T visitLambda(LambdaExprValue lambdaExprValue);

  T visitEntity(EntityExprValue entityExprValue);

  /**
   * Called for every error value; undefined goes to visitUndefined instead.
   */
  T visitError(SpecialExprValue specialExprValue);

  T visitUndefined();
}
