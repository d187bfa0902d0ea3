/*
 * Defines what callers need from a logger regardless of log4j version. It offers temporary changes
 * scoped to a runnable (an extra appender, trace level, or logging turned off) plus plain trace
 * and error output.
 */
package com.almworks.jira.structure.integration.log4j;

import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common interface over different versions of Log4j.
 */
public interface Log4jAdapter {
  void withAppender(@Nullable String messagePattern, @NotNull OutputStream outputStream, @NotNull Runnable runnable);

  void withTrace(@NotNull Runnable runnable);

  void withNoLogs(@NotNull Runnable runnable);

  boolean isTraceEnabled();

  void trace(@NotNull String message);

  void error(@NotNull String message);

  void error(@NotNull Throwable throwable);
}
