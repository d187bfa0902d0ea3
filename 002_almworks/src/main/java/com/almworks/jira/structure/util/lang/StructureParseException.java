package com.almworks.jira.structure.util.lang;

import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parse failure carrying the source position where it was detected; the position is never null.
 */
public class StructureParseException extends StructureException {
  @NotNull private final SourcePosition myPosition;

  public StructureParseException(@NotNull StructureError error, @Nullable Throwable cause, @NotNull SourcePosition position, @Nullable String messageKey, @Nullable Object... messageParameters) {
    // Only the error, message key with its parameters and cause are passed on; all other super
    // arguments are null.
    super(error, null, null, null, null, null, messageKey, messageParameters, cause);
    myPosition = position;
  }

  @NotNull
  public SourcePosition getPosition() {
    return myPosition;
  }
}
