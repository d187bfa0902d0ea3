package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Collects the parent of each node of a tree, for the (child, parent) pairs that the filter accepts.
 */
class ParentVisitor implements ExprNode.Visitor<Void> {
  private final BiPredicate<ExprNode, ExprNode> myFilter;
  private final Map<ExprNode, ExprNode> myParents = new HashMap<>();

  private ParentVisitor(BiPredicate<ExprNode, ExprNode> filter) {
    myFilter = filter;
  }

  static Map<ExprNode, ExprNode> collectParents(ExprNode root, BiPredicate<ExprNode, ExprNode> filter) {
    ParentVisitor visitor = new ParentVisitor(filter);
    root.accept(visitor);
    return visitor.myParents;
  }

  private Void children(ExprNode parent, List<ExprNode> children) {
    for (ExprNode child : children) {
      child(parent, child);
    }
    return null;
  }

  private void child(ExprNode parent, ExprNode child) {
    if (child == null) return;
    if (myFilter.test(child, parent)) {
      myParents.put(child, parent);
    }
    child.accept(this);
  }

  @Override
  public Void visitFunction(ExprNode.Function function) {
    return children(function, function.getArguments());
  }

  @Override
  public Void visitInvocation(ExprNode.Invocation invocation) {
    child(invocation, invocation.getTarget());
    return children(invocation, invocation.getArguments());
  }

  @Override
  public Void visitVariable(ExprNode.Variable variable) {
    return null;
  }

  @Override
  public Void visitLiteral(ExprNode.Literal literal) {
    return null;
  }

  @Override
  public Void visitAggregation(ExprNode.Aggregation aggregation) {
    child(aggregation, aggregation.getExpression());
    return null;
  }

  @Override
  public Void visitVariableDeclaration(ExprNode.VariableDeclaration declaration) {
    child(declaration, declaration.getValue());
    child(declaration, declaration.getExpression());
    return null;
  }

  @Override
  public Void visitLambda(ExprNode.Lambda lambda) {
    child(lambda, lambda.getBody());
    return null;
  }
}
