/*
 * Holds the results of analysing an expression that parsed: the variables, functions and
 * aggregations it uses, its comment ranges, its original and normalized text, and a complexity
 * score. Values are stored and returned as given, with no copying or checks. Parse errors are null
 * here, whereas the invalid variant returns its list of errors.
 */
package com.almworks.jira.structure.expr.analysis;

import com.almworks.jira.structure.expr.StructureExprAnalysis;
import com.almworks.structure.commons.util.IntRange;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ValidStructureExprAnalysis implements StructureExprAnalysis {
  private final List<NameUsage> myUsedVariables;

  private final List<FunctionUsage> myUsedFunctions;

  private final List<AggregationUsage> myUsedAggregations;

  private final List<IntRange> myComments;

  private final String myExpression;

  private final String myNormalizedExpression;

  private final int myComplexity;

  public ValidStructureExprAnalysis(List<NameUsage> usedVariables, List<FunctionUsage> usedFunctions,
    List<AggregationUsage> usedAggregations, List<IntRange> comments, String expression, String normalizedExpression, int complexity)
  {
    myUsedVariables = usedVariables;
    myUsedFunctions = usedFunctions;
    myUsedAggregations = usedAggregations;
    myComments = comments;
    myExpression = expression;
    myNormalizedExpression = normalizedExpression;
    myComplexity = complexity;
  }

  @Override
  @NotNull
  public String getExpression() {
    return myExpression;
  }

  @Override
  @NotNull
  public String getNormalizedExpression() {
    return myNormalizedExpression;
  }

  @Override
  @Nullable
  public List<ParseError> getParseErrors() {
    // Null rather than an empty list, so callers that get this interface must null-check before
    // iterating parse errors.
    return null;
  }

  @Override
  public SyntaxError getSyntaxParseError() {
    return null;
  }

  @Override
  @NotNull
  public List<NameUsage> getUsedVariables() {
    return myUsedVariables;
  }

  @Override
  @NotNull
  public List<FunctionUsage> getUsedFunctions() {
    return myUsedFunctions;
  }

  @Override
  public List<AggregationUsage> getUsedAggregations() {
    return myUsedAggregations;
  }

  @Override
  @NotNull
  public List<IntRange> getComments() {
    return myComments;
  }

  /**
   * A value computed by whoever builds this object; it is returned unchanged.
   */
  @Override
  public int getComplexity() {
    return myComplexity;
  }
}
