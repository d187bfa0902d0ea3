/*
 * Implements the adapter on log4j 2 by editing LoggerConfig entries in the current LoggerContext's
 * Configuration. Each change is followed by updateLoggers so that live loggers see it. Level and
 * additivity changes go through withUpdatedConfig, working on a config registered under this
 * logger's exact name. Nested inside the additivity change, withAppender swaps in a copy of that
 * config carrying a thread-filtered WriterAppender. It restores the previous entry before
 * additivity is restored.
 */
package com.almworks.jira.structure.integration.log4j;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.Message;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log4j v2 adapter.
 */
public class Log4Jv2Adapter implements Log4jAdapter {
  /**
   * The cast reaches log4j-core's Configuration. If the context is another type, construction
   * throws ClassCastException, which Log4jAdapterFactory catches to fall back to log4j 1.x.
   */
  private final LoggerContext myLoggerContext = (LoggerContext) LogManager.getContext(false);
  private final Logger myLogger;

  public Log4Jv2Adapter(String name) {
    myLogger = myLoggerContext.getLogger(name);
  }

  @Override
  public void withAppender(@Nullable String messagePattern, @NotNull OutputStream outputStream, @NotNull Runnable runnable) {
    withUpdatedConfig(false, LoggerConfig::isAdditive, LoggerConfig::setAdditive, () -> {
      LoggerConfig oldLoggerConfig = null;
      // The restore runs only after setLoggerConfig ran. If setup failed earlier, oldLoggerConfig
      // is still null, and setLoggerConfig(null) would remove the named config without putting
      // anything back.
      boolean loggerConfigSet = false;
      // Closing the writer also closes the caller's stream. An IOException from that close is
      // rethrown unchecked because Runnable cannot throw checked exceptions.
      try (Writer writer = new OutputStreamWriter(outputStream)) {
        Appender appender = createAppender(messagePattern, writer);
        appender.start();
        LoggerConfig newLoggerConfig = createLoggerConfig();
        // The appender is attached at the copy's level with a second thread filter on the
        // reference, alongside the appender's own filter.
        newLoggerConfig.addAppender(appender, newLoggerConfig.getLevel(), createFilter());
        // The displaced config is kept for the restore; updateLoggers then rebinds live loggers to
        // the copy.
        oldLoggerConfig = setLoggerConfig(newLoggerConfig);
        loggerConfigSet = true;
        myLoggerContext.updateLoggers();
        runnable.run();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      } finally {
        if (loggerConfigSet) {
          setLoggerConfig(oldLoggerConfig);
        }
        myLoggerContext.updateLoggers();
      }
    });
  }

  @Override
  public void withTrace(@NotNull Runnable runnable) {
    withUpdatedConfig(Level.TRACE, LoggerConfig::getLevel, LoggerConfig::setLevel, runnable);
  }

  @Override
  public void withNoLogs(@NotNull Runnable runnable) {
    withUpdatedConfig(Level.OFF, LoggerConfig::getLevel, LoggerConfig::setLevel, runnable);
  }

  @Override
  public boolean isTraceEnabled() {
    return myLogger.isTraceEnabled();
  }

  @Override
  public void trace(@NotNull String message) {
    myLogger.trace(message);
  }

  @Override
  public void error(@NotNull String message) {
    myLogger.error(message);
  }

  @Override
  public void error(@NotNull Throwable throwable) {
    myLogger.error("", throwable);
  }

  private <C> void withUpdatedConfig(C config, Function<LoggerConfig, C> getConfig, BiConsumer<LoggerConfig, C> setConfig, Runnable runnable) {
    // Chaining updateLoggers onto the setter pushes both the change and the restore to live
    // loggers. The getter captures the old value first.
    Log4JTools.withConfig(getLoggerConfig(), config, getConfig, setConfig.andThen((lc, c) -> myLoggerContext.updateLoggers()), runnable);
  }

  private LoggerConfig getLoggerConfig() {
    String name = myLogger.getName();
    Configuration configuration = myLoggerContext.getConfiguration();
    LoggerConfig loggerConfig = configuration.getLoggerConfig(name);
    // Configuration.getLoggerConfig falls back to the nearest configured ancestor. For a logger
    // a.b with only a configured, it returns a's config. The names differ, so a copy named a.b is
    // registered instead, which keeps the change off other loggers.
    if (!name.equals(loggerConfig.getName())) {
      loggerConfig = createLoggerConfig();
      configuration.addLogger(name, loggerConfig);
    }
    return loggerConfig;
  }

  /**
   * Returns the removed config, or null when only an inherited one existed; a null argument only
   * removes the named entry.
   */
  private LoggerConfig setLoggerConfig(LoggerConfig loggerConfig) {
    String name = myLogger.getName();
    Configuration configuration = myLoggerContext.getConfiguration();
    LoggerConfig oldLoggerConfig = configuration.getLoggerConfig(name);
    if (name.equals(oldLoggerConfig.getName())) {
      configuration.removeLogger(name);
    } else {
      oldLoggerConfig = null;
    }
    if (loggerConfig != null) {
      configuration.addLogger(name, loggerConfig);
    }
    return oldLoggerConfig;
  }

  private LoggerConfig createLoggerConfig() {
    String name = myLogger.getName();
    Configuration configuration = myLoggerContext.getConfiguration();
    // Appender refs, filter, additivity, level, include-location and properties are copied from
    // the config currently resolved for this name, which may be an ancestor's.
    LoggerConfig loggerConfig = configuration.getLoggerConfig(name);
    return LoggerConfig.newBuilder()
            .withRefs(loggerConfig.getAppenderRefs().toArray(new AppenderRef[0]))
            .withLoggerName(name)
            .withConfig(configuration)
            .withtFilter(loggerConfig.getFilter())
            .withAdditivity(loggerConfig.isAdditive())
            .withLevel(loggerConfig.getLevel())
            .withIncludeLocation(Boolean.toString(loggerConfig.isIncludeLocation()))
            .withProperties(loggerConfig.getPropertyArray())
            .build();
  }

  /**
   * A null pattern falls back to the default, and the appender name is the logger name plus the
   * shared suffix.
   */
  private Appender createAppender(String pattern, Writer writer) {
    return WriterAppender.newBuilder()
            .setConfiguration(myLoggerContext.getConfiguration())
            .setFilter(createFilter())
            .setName(myLogger.getName() + Log4JTools.APPENDER_NAME_SUFFIX)
            .setTarget(writer)
            .setLayout(PatternLayout.newBuilder()
                    .withCharset(StandardCharsets.UTF_8)
                    .withConfiguration(myLoggerContext.getConfiguration())
                    .withPattern(pattern != null ? pattern : Log4JTools.DEFAULT_MESSAGE_PATTERN)
                    .build())
            .build();
  }

  /**
   * Captures the calling thread now, so filters made inside withAppender pass only that thread's
   * events.
   */
  private Filter createFilter() {
    return new ThreadFilter(Thread.currentThread());
  }

  /**
   * Matches events of a specific thread only.
   */
  private static class ThreadFilter extends AbstractFilter {
    private final Thread myThread;

    private ThreadFilter(Thread thread) {
      myThread = thread;
    }

    /**
     * Every overload defers to one thread check, whichever entry point log4j uses.
     */
    @Override
    public Result filter(LogEvent event) {
      return filter();
    }

    @Override
    public Result filter(org.apache.logging.log4j.core.Logger logger, Level level, Marker marker, Message msg, Throwable t) {
      return filter();
    }

    @Override
    public Result filter(org.apache.logging.log4j.core.Logger logger, Level level, Marker marker, Object msg, Throwable t) {
      return filter();
    }

    @Override
    public Result filter(org.apache.logging.log4j.core.Logger logger, Level level, Marker marker, String msg, Object... params) {
      return filter();
    }

    private Result filter() {
      // AbstractFilter's default onMatch and onMismatch are NEUTRAL and DENY.
      return Thread.currentThread() == myThread ? onMatch : onMismatch;
    }
  }
}
