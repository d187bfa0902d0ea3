/*
 * Rebuilds an expression tree with some nodes replaced, keeping its source-range maps in step.
 * replace runs a node through accept. The visit methods rebuild a parent only when a child comes
 * back as a different object, and each changed node takes over the ranges of what it replaced.
 * Overriding visit methods can call affect to widen a replacement's range and inheritRange to give
 * a new node an existing range. The visitor works on its own copies of the maps, read through the
 * getters once replacing is done.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.structure.commons.util.IntRange;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ReplaceVisitor implements ExprNode.Visitor<ExprNode> {
  private final Map<ExprNode, IntRange> myRanges;
  private final Map<ExprNode, List<IntRange>> myParameterRanges;
  private final ArrayDeque<List<ExprNode>> myAffectedNodes;

  /**
   * @param ranges the map of ranges
   * @param parameterRanges the map of parameter ranges
   */
  public ReplaceVisitor(Map<ExprNode, IntRange> ranges, Map<ExprNode, List<IntRange>> parameterRanges) {
    assert ranges != null;
    assert parameterRanges != null;
    // Copies leave the caller's maps untouched while entries here are removed and re-keyed.
    myRanges = new HashMap<>(ranges);
    myParameterRanges = new HashMap<>(parameterRanges);
    myAffectedNodes = new ArrayDeque<>();
  }

  public Map<ExprNode, IntRange> getRanges() {
    return myRanges;
  }

  public Map<ExprNode, List<IntRange>> getParameterRanges() {
    return myParameterRanges;
  }

  @NotNull
  public ExprNode replace(@NotNull ExprNode node) {
    List<ExprNode> affected = new ArrayList<>(1);
    affected.add(node);
    // Each replace call pushes its own list, so affect feeds the innermost call in progress and
    // child calls keep their nodes apart.
    myAffectedNodes.push(affected);
    ExprNode newNode = node.accept(this);
    // Unchanged nodes leave the maps alone; for a changed node, its ranges move to the new object
    // so lookups by the new node work.
    if (node != newNode) {
      // update ranges/parametersRanges
      replaceAffectedRanges(newNode, affected);
      replaceAffectedParameterRanges(newNode, node);
    }
    myAffectedNodes.pop();
    return newNode;
  }

  @NotNull
  public List<ExprNode> replace(@NotNull List<ExprNode> nodes) {
    List<ExprNode> newNodes = null;
    for (int i = 0; i < nodes.size(); i++) {
      ExprNode node = nodes.get(i);
      ExprNode newNode = replace(node);
      if (newNode != node) {
        // Copied lazily: the original list comes back when nothing changed, which callers detect
        // by identity.
        if (newNodes == null) newNodes = new ArrayList<>(nodes);
        newNodes.set(i, newNode);
      }
    }
    return newNodes == null ? nodes : newNodes;
  }

  @Override
  public ExprNode visitFunction(ExprNode.Function f) {
    List<ExprNode> arguments = replace(f.getArguments());
    boolean contentUnchanged = arguments == f.getArguments();
    return contentUnchanged ? f : new ExprNode.Function(f.getFunctionName(), arguments, true);
  }

  @Override
  public ExprNode visitInvocation(ExprNode.Invocation f) {
    ExprNode target = replace(f.getTarget());
    List<ExprNode> arguments = replace(f.getArguments());
    boolean contentUnchanged = target == f.getTarget() && arguments == f.getArguments();
    return contentUnchanged ? f : new ExprNode.Invocation(target, arguments, true);
  }

  @Override
  public ExprNode visitVariable(ExprNode.Variable v) {
    return v;
  }

  @Override
  public ExprNode visitLiteral(ExprNode.Literal c) {
    return c;
  }

  @Override
  public ExprNode visitAggregation(ExprNode.Aggregation c) {
    ExprNode expression = c.getExpression();
    if (expression == null) return c;
    ExprNode newExpression = replace(expression);
    boolean contentUnchanged = newExpression == expression;
    return contentUnchanged ? c : ExprNode.Aggregation.aggregation(c.getAggregationName(), newExpression, c.getModifiers());
  }

  @Override
  public ExprNode visitVariableDeclaration(ExprNode.VariableDeclaration v) {
    ExprNode value = replace(v.getValue());
    ExprNode expression = replace(v.getExpression());
    boolean contentUnchanged = value == v.getValue() && expression == v.getExpression();
    return contentUnchanged ? v : new ExprNode.VariableDeclaration(v.getName(), value, expression);
  }

  @Override
  public ExprNode visitLambda(ExprNode.Lambda l) {
    ExprNode body = replace(l.getBody());
    boolean contentUnchanged = body == l.getBody();
    return contentUnchanged ? l : new ExprNode.Lambda(l.getParameters(), body);
  }

  /**
   * Adds a node whose range merges into that of the innermost replace call's result; the node must
   * already have a range entry.
   */
  protected void affect(ExprNode affected) {
    myAffectedNodes.getFirst().add(affected);
  }

  /**
   * Copies the range without removing the source's entry, which must exist.
   */
  protected void inheritRange(ExprNode rangeSource, ExprNode newNode) {
    IntRange range = myRanges.get(rangeSource);
    assert range != null;
    myRanges.put(newNode, range);
  }

  /**
   * A single affected node's range simply moves. With several, all old entries are removed and the
   * new node spans the smallest start to the largest end: ranges 2..5 and 7..9 give 2..9.
   */
  private void replaceAffectedRanges(ExprNode newNode, List<ExprNode> affected) {
    if (affected.size() == 1) {
      IntRange range = myRanges.remove(affected.get(0));
      assert range != null;
      myRanges.put(newNode, range);
      return;
    }
    int minIndex = Integer.MAX_VALUE;
    int maxIndex = Integer.MIN_VALUE;
    for (ExprNode node : affected) {
      IntRange range = myRanges.remove(node);
      assert range != null;
      if (range.getFrom() < minIndex)
        minIndex = range.getFrom();
      if (range.getTo() > maxIndex)
        maxIndex = range.getTo();
    }
    assert maxIndex >= minIndex;
    myRanges.put(newNode, new IntRange(minIndex, maxIndex));
  }

  /**
   * Parameter ranges, if the old node had any, move to its replacement.
   */
  private void replaceAffectedParameterRanges(ExprNode newNode, ExprNode node) {
    List<IntRange> ranges = myParameterRanges.remove(node);
    if (ranges != null)
      myParameterRanges.put(newNode, ranges);
  }
}
