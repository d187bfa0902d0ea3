/*
 * Exception for a failed expression parse that carries the source position where parsing stopped.
 * The error code is always INVALID_EXPR.
 */
package com.almworks.jira.structure.expr;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.error.InternalErrors;
import com.almworks.jira.structure.util.lang.SourcePosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExprParseException extends StructureException {
  @NotNull
  private final SourcePosition myPosition;

  public ExprParseException(@NotNull SourcePosition position,
    @Nullable String messageKey, @Nullable Object... messageParameters)
  {
    // Only the error code, message key and parameters are supplied; the other base-constructor
    // arguments are null.
    super(InternalErrors.INVALID_EXPR, null, null, null, null, null, messageKey, messageParameters, null);
    myPosition = position;
  }

  @NotNull
  public SourcePosition getPosition() {
    return myPosition;
  }
}
