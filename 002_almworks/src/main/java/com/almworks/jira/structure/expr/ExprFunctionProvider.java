package com.almworks.jira.structure.expr;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions that formulas can call, by canonical name.
 */
public interface ExprFunctionProvider {
  /**
   * Null when no function has this name, which is looked up in canonical form.
   */
  @Nullable
  ExprFunction getFunction(String name);

  /**
   * Null when there is no info under this name.
   */
  @Nullable
  ExprFunctionInfo getFunctionInfo(String name);

  /**
   * @return a new list, which the caller may change
   */
  @NotNull
  List<ExprFunctionInfo> getAvailableFunctions();
}
