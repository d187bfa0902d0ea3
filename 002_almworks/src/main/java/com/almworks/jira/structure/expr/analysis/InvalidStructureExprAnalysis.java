/*
 * Analysis result for an expression that failed to parse. It keeps only the source text, the parse
 * errors and the comment ranges. Its normalized text is empty, its usage lists are empty and its
 * complexity is 0, so callers can read valid and invalid results through one interface.
 */
package com.almworks.jira.structure.expr.analysis;

import com.almworks.jira.structure.expr.StructureExprAnalysis;
import com.almworks.structure.commons.util.IntRange;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InvalidStructureExprAnalysis implements StructureExprAnalysis {
  @NotNull
  private final String myExpression;
  @NotNull
  private final List<ParseError> myParseErrors;
  @NotNull
  private final List<IntRange> myComments;

  /**
   * The lists are stored as given, not copied.
   */
  public InvalidStructureExprAnalysis(@NotNull String expression, @NotNull List<ParseError> parseErrors, @NotNull List<IntRange> comments) {
    myExpression = expression;
    myParseErrors = parseErrors;
    myComments = comments;
  }

  @Override
  @NotNull
  public String getExpression() {
    return myExpression;
  }

  @Override
  @NotNull
  public String getNormalizedExpression() {
    // An empty string, since unparsed text has no normalized form.
    return "";
  }

  @Override
  @NotNull
  public List<ParseError> getParseErrors() {
    return myParseErrors;
  }

  @Override
  public SyntaxError getSyntaxParseError() {
    // Returns the error only when it is the single error and is a SyntaxError; for two errors, or
    // one error of another kind, this returns null.
    if (myParseErrors != null && myParseErrors.size() == 1) {
      ParseError error = myParseErrors.get(0);
      if (error instanceof SyntaxError)
        return (SyntaxError) error;
    }
    return null;
  }

  @Override
  @NotNull
  public List<NameUsage> getUsedVariables() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public List<FunctionUsage> getUsedFunctions() {
    return Collections.emptyList();
  }

  @Override
  public List<AggregationUsage> getUsedAggregations() {
    return Collections.emptyList();
  }

  @Override
  @NotNull
  public List<IntRange> getComments() {
    return myComments;
  }

  @Override
  public int getComplexity() {
    // No complexity is reported for an expression that did not parse.
    return 0;
  }
}
