/*
 * Implements the adapter on a log4j 1.x Logger looked up by name. Each with-method changes one
 * setting (additivity, level or appender set) through Log4JTools.withConfig and restores it when
 * the runnable ends. In withAppender, the appender swap is nested inside the additivity change.
 * During the run, this logger's events reach only the given stream, and only from the calling
 * thread.
 */
package com.almworks.jira.structure.integration.log4j;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log4j v1 adapter.
 */
public class Log4Jv1Adapter implements Log4jAdapter {
  private final Logger myLogger;

  public Log4Jv1Adapter(String name) {
    myLogger = Logger.getLogger(name);
  }

  @Override
  public void withAppender(@Nullable String messagePattern, @NotNull OutputStream outputStream, @NotNull Runnable runnable) {
    // Turning additivity off stops events from reaching ancestor loggers' appenders; the inner
    // lambda then replaces this logger's own appenders.
    Log4JTools.withConfig(myLogger, false, Category::getAdditivity, Category::setAdditivity, () -> {
      Appender appender = createAppender(messagePattern, outputStream);
      // The current appenders are copied into a list so they can be added back in the finally
      // block once the temporary appender is removed.
      List<Appender> oldAppenders = Collections.list(myLogger.getAllAppenders());
      oldAppenders.forEach(myLogger::removeAppender);
      myLogger.addAppender(appender);
      try {
        runnable.run();
      } finally {
        myLogger.removeAppender(appender);
        oldAppenders.forEach(myLogger::addAppender);
      }
    });
  }

  @Override
  public void withTrace(@NotNull Runnable runnable) {
    Log4JTools.withConfig(myLogger, Level.TRACE, Category::getLevel, Category::setLevel, runnable);
  }

  @Override
  public void withNoLogs(@NotNull Runnable runnable) {
    Log4JTools.withConfig(myLogger, Level.OFF, Category::getLevel, Category::setLevel, runnable);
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
    // log4j 1.x has no throwable-only error call, so an empty message is passed and the throwable
    // carries the content.
    myLogger.error("", throwable);
  }

  private Appender createAppender(@Nullable String pattern, OutputStream output) {
    pattern = pattern != null ? pattern : Log4JTools.DEFAULT_MESSAGE_PATTERN;
    WriterAppender appender = new WriterAppender(new PatternLayout(pattern), output);
    appender.setName(myLogger.getName() + Log4JTools.APPENDER_NAME_SUFFIX);
    // The thread is captured when the appender is built, which is the thread calling withAppender.
    // The filter denies events logged from any other thread, and NEUTRAL lets the event continue
    // to the appender.
    Thread thisThread = Thread.currentThread();
    appender.addFilter(new Filter() {
      @Override
      public int decide(LoggingEvent event) {
        return Thread.currentThread() == thisThread ? NEUTRAL : DENY;
      }
    });
    return appender;
  }
}
