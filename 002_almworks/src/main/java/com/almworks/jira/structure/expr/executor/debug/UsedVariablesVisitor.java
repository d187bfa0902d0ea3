package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * For every node of a tree, the names of the variables read anywhere below it (the node included).
 */
class UsedVariablesVisitor implements ExprNode.Visitor<Set<String>> {
  private final Map<ExprNode, Set<String>> myResult = new HashMap<>();

  static Map<ExprNode, Set<String>> getUsedVariables(ExprNode root) {
    UsedVariablesVisitor visitor = new UsedVariablesVisitor();
    root.accept(visitor);
    return visitor.myResult;
  }

  private Set<String> put(ExprNode node, Set<String> names) {
    myResult.put(node, names);
    return names;
  }

  private Set<String> union(ExprNode node, Iterable<ExprNode> children) {
    Set<String> names = new HashSet<>();
    for (ExprNode child : children) {
      names.addAll(child.accept(this));
    }
    return put(node, names);
  }

  @Override
  public Set<String> visitFunction(ExprNode.Function function) {
    return union(function, function.getArguments());
  }

  @Override
  public Set<String> visitInvocation(ExprNode.Invocation invocation) {
    Set<String> names = new HashSet<>(invocation.getTarget().accept(this));
    for (ExprNode argument : invocation.getArguments()) {
      names.addAll(argument.accept(this));
    }
    return put(invocation, names);
  }

  @Override
  public Set<String> visitVariable(ExprNode.Variable variable) {
    return put(variable, Collections.singleton(variable.getName()));
  }

  @Override
  public Set<String> visitLiteral(ExprNode.Literal literal) {
    return put(literal, Collections.emptySet());
  }

  @Override
  public Set<String> visitAggregation(ExprNode.Aggregation aggregation) {
    // the aggregated expression runs on other rows, in its own context
    ExprNode expression = aggregation.getExpression();
    if (expression != null) expression.accept(this);
    return put(aggregation, Collections.emptySet());
  }

  @Override
  public Set<String> visitVariableDeclaration(ExprNode.VariableDeclaration declaration) {
    Set<String> names = new HashSet<>(declaration.getValue().accept(this));
    names.addAll(declaration.getExpression().accept(this));
    return put(declaration, names);
  }

  @Override
  public Set<String> visitLambda(ExprNode.Lambda lambda) {
    return put(lambda, new HashSet<>(lambda.getBody().accept(this)));
  }
}
