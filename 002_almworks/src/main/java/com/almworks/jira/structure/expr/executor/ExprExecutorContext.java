/*
 * Gives an expression executor its context. It can derive a value format from the attribute specs,
 * returning null when none is known. It also supplies the variables (possibly null) and says
 * whether results can be highlighted.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ExprExecutorContext {
  @Nullable
  ExprNumberValueFormat deriveKnownValueFormat(@NotNull Map<String, AttributeSpec<?>> attributeSpecs);

  @Nullable
  Map<String, ExprValue> collectVariableContext();

  boolean isHighlightable();
}
