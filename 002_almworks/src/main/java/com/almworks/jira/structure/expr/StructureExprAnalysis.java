package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.util.I18nText;
import com.almworks.jira.structure.expr.parser.ExpectedTokens;
import com.almworks.structure.commons.util.IntRange;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a formula is made of, for the editor: whether it parses, the names it uses and where, the errors found.
 */
public interface StructureExprAnalysis {
  @NotNull
  String getExpression();

  @NotNull
  String getNormalizedExpression();

  /**
   * Null when the formula is valid.
   */
  @Nullable
  List<ParseError> getParseErrors();

  @Nullable
  SyntaxError getSyntaxParseError();

  @NotNull
  List<NameUsage> getUsedVariables();

  @NotNull
  List<FunctionUsage> getUsedFunctions();

  /**
   * isResolved streams this list when the formula is valid, so it must not be null then, though it
   * carries no annotation.
   */
  List<AggregationUsage> getUsedAggregations();

  @NotNull
  List<IntRange> getComments();

  /**
   * StructureExprParser gives the number of nodes that have a text range, counted after implicit
   * lambdas are added.
   */
  int getComplexity();

  default boolean isValid() {
    // Only null means valid: an empty but non-null list still makes the formula invalid.
    return getParseErrors() == null;
  }

  /**
   * Valid, and every function and aggregation it calls is known.
   */
  default boolean isResolved() {
    // A formula that fails to parse is never resolved; the usage lists are only checked once it is
    // valid.
    return isValid() && getUsedFunctions().stream().allMatch(FunctionUsage::isResolved)
      && getUsedAggregations().stream().allMatch(AggregationUsage::isResolved);
  }

  /**
   * The syntax error, if the formula does not parse.
   */
  @Nullable
  default ParseError getParseError() {
    // Only the syntax error; errors in a formula that parses are reported by getValidationErrors.
    return getSyntaxParseError();
  }

  /**
   * Errors found in a formula that parses, by the range of text they are about.
   */
  @NotNull
  default Map<IntRange, I18nText> getValidationErrors() {
    List<ParseError> errors = getParseErrors();
    // Null means valid, so there is nothing to show.
    if (errors == null) return Collections.emptyMap();
    Map<IntRange, I18nText> r = new HashMap<>();
    for (ParseError error : errors) {
      if (error instanceof ValidationError) {
        // Syntax errors are skipped, and the map is keyed by range, so two errors over the same
        // range keep only the later message.
        r.put(((ValidationError) error).getRange(), error.getMessage());
      }
    }
    return r;
  }

  /**
   * The defaults say nothing is expected; only SyntaxError reports tokens, identifiers or
   * literals.
   */
  abstract class ParseError {
    public abstract int getErrorIndex();

    @Nullable
    public abstract I18nText getMessage();

    @NotNull
    public Collection<String> getExpectedTokens() {
      return Collections.emptyList();
    }

    public boolean isIdentifierExpected() {
      return false;
    }

    public boolean isLiteralExpected() {
      return false;
    }
  }

  /**
   * The formula does not parse: what the parser expected where it stopped.
   */
  class SyntaxError extends ParseError {
    private final ExpectedTokens myExpected;

    public SyntaxError(@NotNull ExpectedTokens expected) {
      myExpected = expected;
    }

    @Override
    public int getErrorIndex() {
      return myExpected.getIndex();
    }

    @Override
    public I18nText getMessage() {
      // The message gets the index where parsing stopped as its argument.
      return new I18nText("s.expr.error.syntax", myExpected.getIndex());
    }

    @NotNull
    @Override
    public Collection<String> getExpectedTokens() {
      return myExpected.getTokens();
    }

    @Override
    public boolean isIdentifierExpected() {
      return myExpected.isIdentifierExpected();
    }

    @Override
    public boolean isLiteralExpected() {
      return myExpected.isLiteralExpected();
    }

    @Override
    public String toString() {
      return myExpected.toString();
    }
  }

  /**
   * The formula parses, but a part of it is wrong (a local variable inside an aggregation, a bad modifier...).
   */
  class ValidationError extends ParseError {
    private final IntRange myRange;
    private final I18nText myMessage;

    /**
     * The message may be null, so getMessage and toString can give null or "null".
     */
    public ValidationError(@NotNull IntRange range, @Nullable I18nText message) {
      myRange = range;
      myMessage = message;
    }

    @NotNull
    public IntRange getRange() {
      return myRange;
    }

    @Override
    public int getErrorIndex() {
      // The error points at the start of its range; IntRange.ZERO is used when the node has no
      // range.
      return myRange.getFrom();
    }

    @Override
    public I18nText getMessage() {
      return myMessage;
    }

    @Override
    public String toString() {
      return myRange + ": " + myMessage;
    }
  }

  /**
   * A name and every range of text where it appears, the list kept as given.
   */
  class NameUsage {
    private final String myName;
    private final List<IntRange> myRanges;

    public NameUsage(String name, List<IntRange> ranges) {
      myName = name;
      myRanges = ranges;
    }

    public String getName() {
      return myName;
    }

    public List<IntRange> getRanges() {
      return myRanges;
    }

    @Override
    public String toString() {
      return myName + myRanges;
    }
  }

  /**
   * A variable declared in the formula itself ("with x = ...", lambda parameters).
   */
  class LocalVariableUsage extends NameUsage {
    private final IntRange myDeclaration;

    /**
     * The declaration may be null while uses are still listed; scopes with neither are left out by
     * the parser.
     */
    public LocalVariableUsage(String name, List<IntRange> ranges, @Nullable IntRange declaration) {
      super(name, ranges);
      myDeclaration = declaration;
    }

    @Nullable
    public IntRange getDeclaration() {
      return myDeclaration;
    }
  }

  class FunctionUsage extends NameUsage {
    private final ExprFunctionInfo myFunctionInfo;
    private final boolean myResolved;

    /**
     * resolved and functionInfo come from separate provider lookups, so a resolved function may
     * still have no info.
     */
    public FunctionUsage(String name, List<IntRange> ranges, boolean resolved, @Nullable ExprFunctionInfo functionInfo) {
      super(name, ranges);
      myResolved = resolved;
      myFunctionInfo = functionInfo;
    }

    public boolean isResolved() {
      return myResolved;
    }

    @Nullable
    public ExprFunctionInfo getFunctionInfo() {
      return myFunctionInfo;
    }
  }

  class AggregationUsage extends NameUsage {
    private final ExprAggregationInfo myAggregationInfo;
    private final boolean myResolved;

    public AggregationUsage(String name, List<IntRange> ranges, boolean resolved,
      @Nullable ExprAggregationInfo aggregationInfo)
    {
      super(name, ranges);
      myResolved = resolved;
      myAggregationInfo = aggregationInfo;
    }

    public boolean isResolved() {
      return myResolved;
    }

    @Nullable
    public ExprAggregationInfo getAggregationInfo() {
      return myAggregationInfo;
    }
  }
}
