/*
 * Holds the outcome of one parse. On success it has the root node with its ranges and parameter
 * ranges; on failure it has the tokens the lexer expected. The source text and comment ranges are
 * kept in both cases. Success is decided only by the absence of expected tokens; a failed result
 * has a null root and null range maps.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.structure.commons.util.IntRange;

import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.annotation.concurrent.Immutable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Immutable
public class ExprParseResult {
  @NotNull
  private final String myExpression;
  @NotNull
  private final SortedSet<IntRange> myComments;
  @Nullable
  private final ExprNode myRootNode;
  @Nullable
  private final Map<ExprNode, IntRange> myRanges;
  @Nullable
  private final Map<ExprNode, List<IntRange>> myParameterRanges;
  @Nullable
  private final ExpectedTokens myExpectedTokens;

  /**
   * The maps and the comment set are stored as given, without copying.
   */
  public ExprParseResult(@NotNull String expression, @NotNull ExprNode rootNode, @NotNull Map<ExprNode, IntRange> ranges,
    @NotNull Map<ExprNode, List<IntRange>> parameterRanges, @NotNull SortedSet<IntRange> comments)
  {
    myExpression = expression;
    myRootNode = rootNode;
    myRanges = ranges;
    myParameterRanges = parameterRanges;
    myComments = comments;
    myExpectedTokens = null;
  }

  public ExprParseResult(@NotNull String expression, @NotNull ExpectedTokens expectedTokens,
    @NotNull SortedSet<IntRange> comments)
  {
    myExpression = expression;
    myComments = comments;
    myRootNode = null;
    myRanges = null;
    myParameterRanges = null;
    myExpectedTokens = expectedTokens;
  }

  @NotNull
  public SortedSet<IntRange> getComments() {
    return myComments;
  }

  @NotNull
  public String getExpression() {
    return myExpression;
  }

  @Nullable
  public ExprNode getRootNode() {
    return myRootNode;
  }

  @Nullable
  public ExpectedTokens getExpectedTokens() {
    return myExpectedTokens;
  }

  @Nullable
  public Map<ExprNode, IntRange> getRanges() {
    return myRanges;
  }

  @Nullable
  public Map<ExprNode, List<IntRange>> getParameterRanges() {
    return myParameterRanges;
  }

  public boolean isSuccessful() {
    return myExpectedTokens == null;
  }

  @Override
  public String toString() {
    // Prints the source with its root node, or FAIL with the expected tokens.
    if (myExpectedTokens == null) return myExpression + " => " + myRootNode;
    return myExpression + " => FAIL (" + (myRootNode != null ? myRootNode + ", " : "") + myExpectedTokens + ")";
  }
}
