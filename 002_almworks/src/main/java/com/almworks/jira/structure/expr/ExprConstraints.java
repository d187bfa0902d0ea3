package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;

import java.util.function.Supplier;

/**
 * Limits that formulas must keep to; read on each use, so a changed dark feature applies at once.
 */
public class ExprConstraints {
  /**
   * The largest number of elements an array or struct value may hold.
   */
  public static final Supplier<Integer> ARRAY_SIZE_LIMIT = () -> DarkFeatures.getInteger("structure.expr.arraySizeLimit", 100000);
}
