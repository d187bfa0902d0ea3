package com.almworks.jira.structure.api.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Logging helpers.
 */
public class LoggingUtils {
  /** Logs the exception with its stack trace at debug level, and only its message at warn level. */
  public static void warnExceptionIfDebug(@NotNull Logger log, @Nullable String message, @Nullable Throwable t) {
    // This only forwards. The level checks live in StructureUtil.warnExceptionIfDebug, and the
    // chain format lives in StructureUtil.getMessageWithCauseChain.
    StructureUtil.warnExceptionIfDebug(log, message, t);
  }

  /** The messages of the throwable and its causes, joined with ": ". */
  @NotNull
  public static String getMessageWithCauseChain(@Nullable Throwable t) {
    return StructureUtil.getMessageWithCauseChain(t);
  }
}
