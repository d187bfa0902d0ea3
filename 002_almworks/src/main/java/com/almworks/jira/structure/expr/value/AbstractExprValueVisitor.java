package com.almworks.jira.structure.expr.value;

import java.util.function.Function;

/**
 * A visitor that answers every kind not overridden with a fallback: a fixed value or a function of
 * the visited value.
 */
public abstract class AbstractExprValueVisitor<T> implements ExprValueVisitor<T> {
  private final Function<ExprValue, T> myFallback;

  /**
   * The same value is returned for every kind not overridden.
   */
  protected AbstractExprValueVisitor(T defaultValue) {
    this(v -> defaultValue);
  }

  /**
   * The fallback is given the visited value itself.
   */
  protected AbstractExprValueVisitor(Function<ExprValue, T> fallback) {
    myFallback = fallback;
  }

  @Override
  public T visitNumber(NumberExprValue numberExprValue) {
    return myFallback.apply(numberExprValue);
  }

  @Override
  public T visitString(StringExprValue stringExprValue) {
    return myFallback.apply(stringExprValue);
  }

  @Override
  public T visitArray(ArrayExprValue arrayExprValue) {
    return myFallback.apply(arrayExprValue);
  }

  @Override
  public T visitStruct(StructExprValue structExprValue) {
    return myFallback.apply(structExprValue);
  }

  @Override
  public T visitLambda(LambdaExprValue lambdaExprValue) {
    return myFallback.apply(lambdaExprValue);
  }

  @Override
  public T visitEntity(EntityExprValue entityExprValue) {
    return myFallback.apply(entityExprValue);
  }

  @Override
  public T visitError(SpecialExprValue specialExprValue) {
    return myFallback.apply(specialExprValue);
  }

  @Override
  public T visitUndefined() {
    // visitUndefined has no argument, so the fallback is given the shared UNDEFINED value.
    return myFallback.apply(SpecialExprValue.UNDEFINED);
  }
}
