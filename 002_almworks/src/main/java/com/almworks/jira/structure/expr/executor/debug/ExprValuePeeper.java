/*
 * Receives each value seen during debug evaluation, with its source range if known and a context
 * the receiver can query.
 */
package com.almworks.jira.structure.expr.executor.debug;

import com.almworks.jira.structure.expr.executor.ExprExecutorContext;
import com.almworks.jira.structure.expr.value.ExprValue;
import com.almworks.structure.commons.util.IntRange;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprValuePeeper {
  void record(@NotNull ExprValue exprValue, @Nullable IntRange range, @NotNull ExprExecutorContext executorContext);
}
