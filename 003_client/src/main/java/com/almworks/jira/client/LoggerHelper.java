/*
 * Keeps the signature and time of the last error-level entry in two volatile fields.
 * shouldBeLoggedAsError compares each new throwable against them, and error uses that answer to
 * choose the level.
 */
package com.almworks.jira.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs throwables caught in client code. The same error repeated within an hour is logged
 * at info level instead of error level; {@link ThreadDeath} is always rethrown.
 */
public class LoggerHelper {
  /**
   * One hour in milliseconds.
   */
  private static final long TIME_BETWEEN_REPEATING_MESSAGES = 3600000L;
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
    if (t == null)
      return;
    if (t instanceof ThreadDeath)
      throw (ThreadDeath) t;
    error(myDefaultMessage, t);
  }

  private boolean shouldBeLoggedAsError(Throwable t) {
    if (t == null)
      return false;
    String signature = getThrowableSignature(t);
    long now = System.currentTimeMillis();
    // Example: a throwable with the same signature 30 minutes after the last error-level entry
    // goes to info. After 61 minutes it logs as an error again and restarts the hour. Any
    // different signature logs as an error at once.
    if (signature.equals(myLastErrorSignature) && now - myLastErrorTime < TIME_BETWEEN_REPEATING_MESSAGES) {
      return false;
    }
    myLastErrorSignature = signature;
    myLastErrorTime = now;
    return true;
  }

  private static String getThrowableSignature(Throwable t) {
    String s = t.getClass().getName();
    String m = t.getMessage();
    // A null or empty message leaves just the class name, so message-less throwables of one class
    // count as repeats.
    if (m != null && m.length() > 0) {
      s = s + ": " + m;
    }
    return s;
  }

  public void error(String message, Throwable t) {
    try {
      if (shouldBeLoggedAsError(t)) {
        myLogger.error(message, t);
      } else if (myLogger.isInfoEnabled()) {
        myLogger.info(message, t);
      }
    } catch (Exception e) {
      // A failure inside the logger is swallowed so error never throws to its caller, except that
      // a ThreadDeath being logged is rethrown.
      if (t instanceof ThreadDeath)
        throw (ThreadDeath) t;
    }
  }

  public boolean isInfoEnabled() {
    return myLogger.isInfoEnabled();
  }

  public void info(String message, Throwable t) {
    myLogger.info(message, t);
  }
}
