/*
 * Wraps the value suppliers the executor evaluates for each syntax node, so that every value
 * produced, or error value thrown, is reported to an ExprValuePeeper with the node's source range
 * and a context object. The constructor walks the parsed tree once to build two shared lookups:
 * which variables each node uses, and which variable nodes are the target of an invocation. Each
 * decorator is itself the ExprExecutorContext handed to the peeper. The peeper calls back into it
 * to guess a number format and to gather variable bindings on demand. Lambda result suppliers
 * first record each argument against the lambda's parameter ranges and then evaluate the body.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.executor.ErrorValueException;
import com.almworks.jira.structure.expr.executor.ExprExecutorContext;
import com.almworks.jira.structure.expr.executor.ExprNumberValueFormat;
import com.almworks.jira.structure.expr.executor.ExprValueContextPatch;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.structure.commons.util.IntRange;
import com.almworks.structure.commons.util.StrongLazyReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DebugAwareDecoratorFactory implements ExprValueSupplierFactory {

  @NotNull
  private final ExprValuePeeper myValuePeeper;
  @NotNull
  private final ExprParseResult myParseResult;
  @NotNull
  private final StructureExprExecutor myExecutor;
  /**
   * Node to names of the variables it uses, computed once from the root by UsedVariablesVisitor; a
   * node missing from the map gets an empty variable context.
   */
  @NotNull
  private final Map<ExprNode, Set<String>> myUsedVariables;
  @NotNull
  private final PeepingAllowedVisitor myPeepingAllowedVisitor;

  public DebugAwareDecoratorFactory(@NotNull ExprValuePeeper valuePeeper, @NotNull ExprParseResult parseResult, @NotNull StructureExprExecutor executor) {
    myValuePeeper = valuePeeper;
    myParseResult = parseResult;
    myExecutor = executor;

    // Construction throws NullPointerException when the parse result has no root node, so this
    // factory can only be built for an expression that parsed.
    ExprNode root = Objects.requireNonNull(parseResult.getRootNode());
    myUsedVariables = UsedVariablesVisitor.getUsedVariables(root);
    // The predicate limits the collected child-parent pairs to a Variable that is the target of an
    // Invocation, so the map only answers whether a given variable node is being called rather
    // than read.
    Map<ExprNode, ExprNode> parents = ParentVisitor.collectParents(root, (c, p) -> c instanceof ExprNode.Variable && p instanceof ExprNode.Invocation && ((ExprNode.Invocation) p).getTarget() == c);
    myPeepingAllowedVisitor = new PeepingAllowedVisitor(parents);
  }

  @Override
  public Supplier<ExprValue> getValueSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode node, @NotNull ExprValueContext valueContext) {
    // The visitor decides highlightability from the node kind alone; a false result lets the
    // peeper leave the value out of what it stores.
    return new ExprValueSupplierDecorator(valueSupplier, node, valueContext, node.accept(myPeepingAllowedVisitor));
  }

  @Override
  public Supplier<ExprValue> getVariableDeclarationSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.VariableDeclaration node, @NotNull ExprValueContext valueContext) {
    // Unlike the generic path, where a VariableDeclaration node is never highlightable, a
    // declaration is highlightable here unless its value is a lambda.
    return new ExprValueSupplierDecorator(valueSupplier, node, valueContext, !(node.getValue() instanceof ExprNode.Lambda));
  }

  @Override
  public Supplier<ExprValue> getLambdaResultSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.Lambda node, @NotNull ExprValueContext valueContext, @NotNull List<ExprValue> arguments) {
    // Runs on each call of the supplier, so every invocation of the lambda records its arguments
    // again. Missing arguments are recorded as UNDEFINED: two parameter ranges with one argument
    // record the argument and then UNDEFINED. Extra arguments beyond the ranges are not recorded.
    // A lambda with no entry in the parameter ranges records nothing.
    return () -> {
      List<IntRange> ranges = myParseResult.getParameterRanges().get(node);
      if (ranges != null) {
        ExprExecutorContext context = new LambdaArgumentsExecutorContext();
        for (int index = 0; index < ranges.size(); index++) {
          IntRange range = ranges.get(index);
          myValuePeeper.record(index < arguments.size() ? arguments.get(index) : SpecialExprValue.UNDEFINED, range, context);
        }
      }
      return valueSupplier.get();
    };
  }

  /**
   * Serves both as the supplier the executor calls and as the context the peeper queries about the
   * same node.
   */
  public class ExprValueSupplierDecorator implements Supplier<ExprValue>, ExprExecutorContext {

    private final Supplier<ExprValue> myValueSupplier;
    private final ExprNode myCurrentNode;
    private final ExprValueContext myCurrentValueContext;
    private final boolean myHighlightable;
    /**
     * Deferred through StrongLazyReference rather than computed in the constructor, so the patch
     * walk in calculateVariableContext is not done while building each decorator.
     */
    private final Supplier<Map<String, ExprValue>> myVariableContext;

    private ExprValueSupplierDecorator(Supplier<ExprValue> valueSupplier, ExprNode currentNode, ExprValueContext currentValueContext, boolean isHighlightable) {
      myValueSupplier = valueSupplier;
      myCurrentNode = currentNode;
      myCurrentValueContext = currentValueContext;
      myHighlightable = isHighlightable;
      myVariableContext = StrongLazyReference.create(this::calculateVariableContext);
    }

    /**
     * The range is null when the node has no entry in the parse result's ranges; the peeper's
     * record accepts a nullable range.
     */
    public void process(ExprValue value) {
      record(value, getNodeRange());
    }

    @Override
    public ExprValue get() {
      // An ErrorValueException is recorded with its error value and then rethrown, so evaluation
      // behaves as without debugging. Other exceptions pass through unrecorded.
      try {
        ExprValue value = myValueSupplier.get();
        process(value);
        return value;
      } catch (ErrorValueException eve) {
        ExprValue reportValue = eve.getErrorValue();
        process(reportValue);
        throw eve;
      }
    }

    @Nullable
    @Override
    public ExprNumberValueFormat deriveKnownValueFormat(@NotNull Map<String, AttributeSpec<?>> dependencies) {
      // A fresh visitor per call; the result depends only on the node's kind and the dependencies
      // the peeper passes in.
      return myCurrentNode.accept(new FormatGuessingVisitor(myExecutor, dependencies));
    }

    @Nullable
    @Override
    public Map<String, ExprValue> collectVariableContext() {
      return myVariableContext.get();
    }

    @Override
    public boolean isHighlightable() {
      return myHighlightable;
    }

    protected void record(ExprValue value, IntRange range) {
      myValuePeeper.record(value, range, this);
    }

    private Map<String, ExprValue> calculateVariableContext() {
      // Nodes that use no variables give an empty map rather than null.
      Set<String> usedVariables = myUsedVariables.get(myCurrentNode);
      if (usedVariables == null || usedVariables.isEmpty()) {
        return Collections.emptyMap();
      }

      Map<String, ExprValue> result = new LinkedHashMap<>();

      // Walks the chain of patches from the innermost context outward and stops at the first
      // context that is not a patch. putIfAbsent keeps the first binding found, so an inner
      // declaration shadows an outer one: with used {x}, inner x = 2 and outer x = 1, the result
      // is {x = 2}. The LinkedHashMap keeps names in the order they were found.
      ExprValueContext currentContext = myCurrentValueContext;
      while (currentContext instanceof ExprValueContextPatch) {
        ExprValueContextPatch patch = (ExprValueContextPatch) currentContext;
        patch.getDeclaredVariables().forEach((name, value) -> {
          if (usedVariables.contains(name)) {
            result.putIfAbsent(name, value);
          }
        });
        currentContext = patch.getFallbackValueContext();
      }
      return result;
    }

    private IntRange getNodeRange() {
      return myParseResult.getRanges().get(myCurrentNode);
    }
  }

  /**
   * Decides per node kind whether a value is worth highlighting: function calls, invocations,
   * aggregations and plain variable reads are, while literals, declarations and lambdas are not.
   */
  private static class PeepingAllowedVisitor implements ExprNode.Visitor<Boolean> {

    private final Map<ExprNode, ExprNode> myVariableInvocationMap;

    private PeepingAllowedVisitor(Map<ExprNode, ExprNode> variableInvocationMap) {
      myVariableInvocationMap = variableInvocationMap;
    }

    @Override
    public Boolean visitFunction(ExprNode.Function f) {
      return true;
    }

    @Override
    public Boolean visitInvocation(ExprNode.Invocation f) {
      return true;
    }

    @Override
    public Boolean visitVariable(ExprNode.Variable v) {
      // A variable that is the target of an invocation is not highlighted on its own; the
      // invocation node is.
      return myVariableInvocationMap.get(v) == null;
    }

    @Override
    public Boolean visitLiteral(ExprNode.Literal c) {
      return false;
    }

    @Override
    public Boolean visitAggregation(ExprNode.Aggregation c) {
      return true;
    }

    @Override
    public Boolean visitVariableDeclaration(ExprNode.VariableDeclaration v) {
      return false;
    }

    @Override
    public Boolean visitLambda(ExprNode.Lambda l) {
      return false;
    }
  }

  /**
   * Context for lambda arguments. It gives no format hint and no variable context, but reports
   * them as highlightable.
   */
  private static class LambdaArgumentsExecutorContext implements ExprExecutorContext {
    @Nullable
    @Override
    public ExprNumberValueFormat deriveKnownValueFormat(@NotNull Map<String, AttributeSpec<?>> dependencies) {
      return null;
    }

    @Nullable
    @Override
    public Map<String, ExprValue> collectVariableContext() {
      return null;
    }

    @Override
    public boolean isHighlightable() {
      return true;
    }
  }
}
