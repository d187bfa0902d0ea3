/*
 * Lets the executor wrap the value suppliers for ordinary nodes, variable declarations and lambda
 * bodies. createSupplierFactory picks between the plain IdentitySupplierFactory.INSTANCE and the
 * recording DebugAwareDecoratorFactory, depending on whether a peeper is given.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.ExprNode;
import com.almworks.jira.structure.expr.ExprValueContext;
import com.almworks.jira.structure.expr.StructureExprExecutor;
import com.almworks.jira.structure.expr.parser.ExprParseResult;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprValueSupplierFactory {

  Supplier<ExprValue> getValueSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode node, @NotNull ExprValueContext valueContext);

  Supplier<ExprValue> getVariableDeclarationSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.VariableDeclaration node, @NotNull ExprValueContext valueContext);

  Supplier<ExprValue> getLambdaResultSupplier(@NotNull Supplier<ExprValue> valueSupplier, @NotNull ExprNode.Lambda node, @NotNull ExprValueContext valueContext, @NotNull List<ExprValue> arguments);

  /**
   * With no peeper there is nothing to record into, so the shared IdentitySupplierFactory.INSTANCE
   * is returned. Otherwise the debug factory is built, which requires the parse result to have a
   * root node.
   */
  static ExprValueSupplierFactory createSupplierFactory(@Nullable ExprValuePeeper valuePeeper, @NotNull ExprParseResult parseResult, @NotNull StructureExprExecutor executor) {
    return valuePeeper == null ? IdentitySupplierFactory.INSTANCE : new DebugAwareDecoratorFactory(valuePeeper, parseResult, executor);
  }
}
