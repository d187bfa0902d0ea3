/*
 * Walks a parsed expression tree and reports each variable reference that resolves to a local
 * declaration lying outside an enclosing aggregation, adding each report to the caller's error
 * list. scan keeps a stack of ancestor nodes, pushing a node before its children are visited and
 * popping it afterwards. Results are combined with the non-short-circuit &, so every child is
 * visited and every error is collected; the overall result is false if any error was found.
 */
package com.almworks.jira.structure.expr.parser;

import com.almworks.jira.structure.expr.ExprNode;

import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Function;

public class ExprValidator implements ExprNode.Visitor<Boolean> {
  private final List<ExprParserError> myExprParserErrors;
  private final ArrayDeque<ExprNode> myNodeStack;

  public ExprValidator(List<ExprParserError> exprParserErrors) {
    myExprParserErrors = exprParserErrors;
    myNodeStack = new ArrayDeque<>();
  }

  @Override
  public Boolean visitFunction(ExprNode.Function c) {
    return scan(c, n ->
      n.getArguments().stream().map(arg -> arg.accept(this)).reduce((a, b) -> a & b).orElse(true)
    );
  }

  protected <N extends ExprNode> Boolean scan(N node, Function<N, Boolean> action) {
    myNodeStack.push(node);
    Boolean b = action.apply(node);
    myNodeStack.pop();
    return b;
  }

  @Override
  public Boolean visitVariable(ExprNode.Variable c) {
    boolean inAggregation = false;
    // The deque iterates from the most recently pushed node, so the innermost matching declaration
    // decides. If the stack holds an Aggregation and then a declaration of x, a use of x is
    // reported. A name with no matching declaration passes.
    for (ExprNode node : myNodeStack) {
      if (node instanceof ExprNode.Aggregation)
        inAggregation = true;
      else if (node instanceof ExprNode.VariableDeclaration) {
        ExprNode.VariableDeclaration decl = (ExprNode.VariableDeclaration) node;
        if (decl.getName().equals(c.getName())) {
          if (inAggregation) {
            myExprParserErrors.add(new ExprParserError(c, "s.expr.error.local-in-aggr", c.getName()));
            return false;
          } else
            return true;
        }
      }
    }
    return true;
  }

  @Override
  public Boolean visitLiteral(ExprNode.Literal c) {
    return true;
  }

  @Override
  public Boolean visitAggregation(ExprNode.Aggregation c) {
    // A query aggregation (jql{...}) holds only text, no expression.
    return scan(c, n -> n.getExpression() == null || n.getExpression().accept(this));
  }

  @Override
  public Boolean visitVariableDeclaration(ExprNode.VariableDeclaration c) {
    // The value is visited before the declaration is pushed, so the declared name is not in scope
    // within its own value.
    c.getValue().accept(this);
    return scan(c, n -> n.getExpression().accept(this));
  }

  @Override
  public Boolean visitInvocation(ExprNode.Invocation c) {
    return scan(c, n ->
      n.getArguments().stream().map(arg -> arg.accept(this)).reduce(n.getTarget().accept(this), (a, b) -> a & b)
    );
  }

  @Override
  public Boolean visitLambda(ExprNode.Lambda c) {
    return scan(c, n -> n.getBody().accept(this));
  }
}
