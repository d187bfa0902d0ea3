package com.almworks.jira.structure.expr.value;

import com.almworks.jira.structure.expr.ExprNode;

import org.jetbrains.annotations.NotNull;

/**
 * A lambda passed as a value, for functions such as MAP or FILTER to call.
 */
public class LambdaExprValue extends ExprValue {
  @NotNull private final ExprNode.Lambda myLambda;

  public LambdaExprValue(@NotNull ExprNode.Lambda lambda) {
    myLambda = lambda;
  }

  @NotNull
  public ExprNode.Lambda getLambda() {
    return myLambda;
  }

  @Override
  public boolean isFalsy() {
    // A lambda is never falsy, so a lambda given as a condition always counts as true.
    return false;
  }

  @Override
  public <T> T accept(ExprValueVisitor<T> visitor) {
    return visitor.visitLambda(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Two values are equal when their lambda nodes are equal.
    return myLambda.equals(((LambdaExprValue) o).myLambda);
  }

  @Override
  public int hashCode() {
    return myLambda.hashCode();
  }
}
