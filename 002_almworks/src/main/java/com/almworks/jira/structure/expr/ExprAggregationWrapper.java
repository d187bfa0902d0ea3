package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.util.SpecParams;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An aggregation used in a formula ("sum{x}"), joined with the aggregation that computes it. Its value reaches the
 * formula as the variable named by the aggregation's text.
 */
public class ExprAggregationWrapper {
  @NotNull
  private final ExprNode.Aggregation myNode;
  @NotNull
  private final ExprAggregation myAggregation;

  public ExprAggregationWrapper(@NotNull ExprNode.Aggregation node, @NotNull ExprAggregation aggregation) {
    myNode = node;
    myAggregation = aggregation;
  }

  /**
   * The name the executor reads the aggregation's value under: the aggregation's text.
   */
  @NotNull
  public String getAggregationFormula() {
    // Two aggregations with the same text give the same name, so they read the same value.
    return myNode.toString();
  }

  @NotNull
  public ExprNode.Aggregation getNode() {
    return myNode;
  }

  @NotNull
  public ExprAggregation getAggregation() {
    return myAggregation;
  }

  /**
   * @param variables the attributes bound to the formula's variables, passed on to the aggregated expression
   * @return the attribute that computes the aggregation, or null if its modifiers do not fit
   */
  @Nullable
  public AttributeSpec<?> createAttributeSpec(@Nullable SpecParams variables) {
    try {
      return myAggregation.createSpec(myNode.getExpressionString(), myNode.getModifiers(), variables);
    } catch (IllegalArgumentException e) {
      // Only the modifier error that createSpec declares becomes null; other exceptions pass
      // through.
      return null;
    }
  }

  @Override
  public String toString() {
    return getAggregationFormula();
  }
}
