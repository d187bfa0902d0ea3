/*
 * Wraps an SLF4J logger so a repeating error does not flood the log. An error whose signature
 * (class name plus message) equals the last error-level one within an hour is written at info
 * level instead, and only if info is enabled. A different signature, or a repeat after the hour,
 * is logged as an error and becomes the new last signature. ThreadDeath is rethrown, not logged.
 */
package com.almworks.jira.client.welcome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerHelper {
  private static final long TIME_BETWEEN_REPEATING_MESSAGES = 60L * 60L * 1000L; // 1 hour

  private final Logger myLogger;
  private final String myDefaultMessage;

  private volatile String myLastErrorSignature;
  private volatile long myLastErrorTime;

  public LoggerHelper(Logger logger, String defaultMessage) {
    myLogger = logger;
    myDefaultMessage = defaultMessage;
  }

  public static LoggerHelper getLogger(String defaultMessage, Class<?> aClass) {
    Logger logger = LoggerFactory.getLogger(aClass);
    return new LoggerHelper(logger, defaultMessage);
  }

  public void handleThrowable(Throwable t) {
    if (t == null) {
      return;
    }
    if (t instanceof ThreadDeath) {
      throw (ThreadDeath) t;
    }
    error(myDefaultMessage, t);
  }

  /**
   * The window counts from the last error-level entry, because downgraded repeats do not update
   * it. Example: the same "timeout" IOException at 0, 30 and 61 minutes logs an error, an info,
   * then an error again. Only one signature is remembered, so A, B, A logs three errors.
   */
  private boolean shouldBeLoggedAsError(Throwable t) {
    if (t == null) {
      return false;
    }
    String signature = getThrowableSignature(t);
    long now = System.currentTimeMillis();
    boolean theSame = signature.equals(myLastErrorSignature);
    if (theSame && now - myLastErrorTime < TIME_BETWEEN_REPEATING_MESSAGES) {
      return false;
    }

    myLastErrorSignature = signature;
    myLastErrorTime = now;

    return true;
  }

  /**
   * An empty message is left out, so a null message and "" give the same signature.
   */
  private static String getThrowableSignature(Throwable t) {
    String signature = t.getClass().getName();
    String message = t.getMessage();
    if (message != null && message.length() > 0) {
      signature += ": " + message;
    }
    return signature;
  }

  public void error(String message, Throwable t) {
    try {
      if (shouldBeLoggedAsError(t)) {
        myLogger.error(message, t);
      } else if (myLogger.isInfoEnabled()) {
        myLogger.info(message, t);
      }
    } catch (Exception e) {
      if (!(t instanceof ThreadDeath)) {
        // ignore
      } else {
        throw (ThreadDeath) t;
      }
    }
  }

  public boolean isInfoEnabled() {
    return myLogger.isInfoEnabled();
  }

  public void info(String message, Throwable t) {
    myLogger.info(message, t);
  }
}
