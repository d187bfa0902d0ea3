/*
 * Guesses how a node's numeric value should be shown in debug output. A function supplies its own
 * format only when the executor's registered function implements ExprDebugAwareFunction. Variables
 * and aggregations look up an AttributeSpec in the dependencies map and translate its ValueFormat
 * through FORMATS_MAP. Variables use their name as the key, and aggregations use their toString
 * text. Every other node kind, and any missing spec or unmapped format, gives null, which the
 * debugging agent replaces with NUMBER. The decorator builds a fresh instance for each query,
 * passing in the executor and the caller's dependencies.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.expr.ExprDebugAwareFunction;
import com.almworks.jira.structure.expr.ExprFunction;
import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.executor.ExprNumberValueFormat;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class FormatGuessingVisitor implements ExprNode.Visitor<ExprNumberValueFormat> {
  /**
   * TIME maps to DATETIME; any ValueFormat not listed here yields null.
   */
  private static final Map<ValueFormat<?>, ExprNumberValueFormat> FORMATS_MAP = ImmutableMap.of(
      ValueFormat.NUMBER, ExprNumberValueFormat.NUMBER,
      ValueFormat.DURATION, ExprNumberValueFormat.DURATION,
      ValueFormat.TIME, ExprNumberValueFormat.DATETIME,
      ValueFormat.BOOLEAN, ExprNumberValueFormat.BOOLEAN
  );

  private final StructureExprExecutor myExecutor;
  private final Map<String, AttributeSpec<?>> myDependencies;

  FormatGuessingVisitor(StructureExprExecutor executor, Map<String, AttributeSpec<?>> dependencies) {
    myExecutor = executor;
    myDependencies = dependencies;
  }

  @Override
  public ExprNumberValueFormat visitFunction(ExprNode.Function f) {
    // A name with no registered function, or a function that is not debug aware, gives null.
    ExprFunction function = myExecutor.getFunctions().get(f.getFunctionName());
    if (function instanceof ExprDebugAwareFunction) {
      ExprDebugAwareFunction edaf = (ExprDebugAwareFunction) function;
      return edaf.getDebugValueFormat();
    }
    return null;
  }

  @Override
  public ExprNumberValueFormat visitInvocation(ExprNode.Invocation f) {
    return null;
  }

  @Override
  public ExprNumberValueFormat visitVariable(ExprNode.Variable v) {
    return deriveBySpec(v.getName());
  }

  @Override
  public ExprNumberValueFormat visitAggregation(ExprNode.Aggregation c) {
    // The aggregation's toString text is the lookup key, so the dependencies map must use that
    // exact text as its key.
    return deriveBySpec(c.toString());
  }

  @Override
  public ExprNumberValueFormat visitLiteral(ExprNode.Literal c) {
    return null;
  }

  @Override
  public ExprNumberValueFormat visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    return null;
  }

  @Override
  public ExprNumberValueFormat visitLambda(ExprNode.Lambda l) {
    return null;
  }

  private ExprNumberValueFormat deriveBySpec(String name) {
    AttributeSpec<?> spec = myDependencies.get(name);
    if (spec == null) {
      return null;
    }
    return FORMATS_MAP.get(spec.getFormat());
  }
}
