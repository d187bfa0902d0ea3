package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * The factory used when nobody peeks: gives the executor's suppliers back as they are.
 */
enum IdentitySupplierFactory implements ExprValueSupplierFactory {
  INSTANCE;

  @Override
  public Supplier<ExprValue> getValueSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode node,
    @NotNull ExprValueContext valueContext)
  {
    return valueSupplier;
  }

  @Override
  public Supplier<ExprValue> getVariableDeclarationSupplier(@NotNull Supplier<ExprValue> valueSupplier,
    @NotNull ExprNode.VariableDeclaration node, @NotNull ExprValueContext valueContext)
  {
    return valueSupplier;
  }

  @Override
  public Supplier<ExprValue> getLambdaResultSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.Lambda node,
    @NotNull ExprValueContext valueContext, @NotNull List<ExprValue> arguments)
  {
    return valueSupplier;
  }
}
