/*
 * Walks an expression tree as a visitor and groups the source ranges of names found in it, using
 * the node-to-range maps supplied by the caller. Functions and free variables are grouped by
 * canonical name, and aggregations by their rendered text. Each variable bound by a declaration or
 * lambda gets its own scope record holding its declaration range and the ranges of its uses. While
 * a binding's body is walked, its scope sits on a stack so that uses resolve to the innermost
 * binding. After the body, the scope is popped and appended to myFreeVarRanges. Every visit method
 * returns this, so one instance accumulates results over the whole walk.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.expr.executor.ExprExecutorUtil;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NameRangesCollector implements ExprNode.Visitor<NameRangesCollector> {
  final Map<String, List<IntRange>> myFunRanges;
  final Map<String, AggregationNameRanges> myAggrRanges;
  final Map<String, List<IntRange>> myVarRanges;
  final List<BoundVariableScope> myFreeVarRanges;
  /**
   * ArrayDeque.push adds at the head and streams iterate from the head, so searches meet the
   * innermost scope first.
   */
  final Deque<BoundVariableScope> myLocalVariables;
  final Map<ExprNode, IntRange> myRanges;
  final Map<ExprNode, List<IntRange>> myParameterRanges;

  public NameRangesCollector(Map<ExprNode, IntRange> ranges, Map<ExprNode, List<IntRange>> parameterRanges) {
    myRanges = ranges;
    myParameterRanges = parameterRanges;
    myFunRanges = new HashMap<>();
    myAggrRanges = new HashMap<>();
    myVarRanges = new HashMap<>();
    myFreeVarRanges = new ArrayList<>();
    myLocalVariables = new ArrayDeque<>();
  }

  public static String getCanonicalName(String name) {
    return ExprExecutorUtil.canonicalName(name);
  }

  @Override
  public NameRangesCollector visitFunction(ExprNode.Function f) {
    f.getArguments().forEach(e -> {
      NameRangesCollector collect = e.accept(this);
    });
    collect(f.getFunctionName(), myFunRanges, myRanges.get(f));
    return this;
  }

  @Override
  public NameRangesCollector visitInvocation(ExprNode.Invocation f) {
    f.getTarget().accept(this);
    f.getArguments().forEach(e -> {
      NameRangesCollector collect = e.accept(this);
    });
    return this;
  }

  @Override
  public NameRangesCollector visitVariable(ExprNode.Variable v) {
    // A variable with no recorded range is skipped entirely and counted neither as free nor as
    // bound.
    IntRange range = myRanges.get(v);
    if (range == null) {
      return this;
    }
    // The first match is the innermost binding, which gives shadowing: in with x=1:with x=2:x the
    // final x is added to the inner scope.
    BoundVariableScope scope = myLocalVariables.stream().filter(s -> s.myDeclarationName.equals(v.getName())).findFirst().orElse(null);
    if (scope == null) {
      collect(v.getName(), myVarRanges, range);
    } else {
      scope.myRanges.add(range);
    }
    return this;
  }

  /**
   * Occurrences without a range are dropped. Names are canonicalised again so that keys match
   * however the caller spelled them.
   */
  private void collect(String name, Map<String, List<IntRange>> map, IntRange curRange) {
    if (curRange == null) return;
    name = getCanonicalName(name);
    map.computeIfAbsent(name, k -> new ArrayList<>(2)).add(curRange);
  }

  @Override
  public NameRangesCollector visitLiteral(ExprNode.Literal c) {
    return this;
  }

  @Override
  public NameRangesCollector visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    // The value is visited before the scope is pushed, so in with x=x:... the x in the value
    // resolves to an outer binding or is counted as free.
    v.getValue().accept(this);

    BoundVariableScope scope = new BoundVariableScope(v.getName(), myRanges.get(v));
    myLocalVariables.push(scope);

    v.getExpression().accept(this);

    myLocalVariables.pop();

    myFreeVarRanges.add(scope);
    return this;
  }

  @Override
  public NameRangesCollector visitAggregation(ExprNode.Aggregation c) {
    // Aggregations are keyed by their full rendered text, name, modifiers and expression, so only
    // identical aggregations share an entry.
    myAggrRanges.computeIfAbsent(c.toString(), k -> new AggregationNameRanges(c)).ranges.add(myRanges.get(c));
    ExprNode expression = c.getExpression();
    if (expression != null) {
      expression.accept(this);
    }
    return this;
  }

  @Override
  public NameRangesCollector visitLambda(ExprNode.Lambda l) {
    // When no parameter ranges were recorded for this lambda, each parameter scope gets a null
    // declaration range.
    List<IntRange> parameterRanges = myParameterRanges.get(l);
    List<String> parameters = l.getParameters();
    int count = parameters.size();
    assert parameterRanges == null || count == parameterRanges.size();
    for (int i = 0; i < count; i++) {
      IntRange pRange = parameterRanges == null ? null : parameterRanges.get(i);
      BoundVariableScope scope = new BoundVariableScope(parameters.get(i), pRange);
      myLocalVariables.push(scope);
    }
    l.getBody().accept(this);
    // The stack pops in reverse of the pushes, so the last parameter's scope is appended first.
    for (int i = 0; i < count; i++) {
      BoundVariableScope scope = myLocalVariables.pop();
      myFreeVarRanges.add(scope);
    }
    return this;
  }

  /**
   * Records one binding: its name, the range of its declaration, and the ranges of every use that
   * resolved to it.
   */
  static class BoundVariableScope {
    final String myDeclarationName;
    final IntRange myDeclarationRange;
    final List<IntRange> myRanges;

    public BoundVariableScope(String declarationName, IntRange declarationRange) {
      myDeclarationName = declarationName;
      myDeclarationRange = declarationRange;
      myRanges = new ArrayList<>();
    }
  }

  static class AggregationNameRanges {
    String name;
    List<IntRange> ranges;
    Map<String, ExprValue> modifiers;

    AggregationNameRanges(ExprNode.Aggregation a) {
      name = a.getAggregationName();
      ranges = new ArrayList<>(2);
      modifiers = a.getModifiers();
    }
  }
}
