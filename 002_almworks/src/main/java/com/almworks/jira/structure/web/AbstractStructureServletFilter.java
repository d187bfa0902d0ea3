/*
 * Servlet filter skeleton that runs optional doBefore and doAfter hooks around the rest of the
 * chain for HTTP requests, and passes any other request straight through. Exceptions from the
 * hooks are caught and logged, never propagated. doAfter runs only if doBefore completed, and it
 * receives a flag telling whether the chain itself finished without throwing. Repeats of the same
 * error are throttled: the same class and message within an hour is logged at info level instead
 * of error.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.services.StructureStoppedException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStructureServletFilter implements Filter {
  // 1 hour
  private static final long TIME_BETWEEN_REPEATING_MESSAGES = 60 * 60 * 1000L;

  private final Logger myLogger = LoggerFactory.getLogger(getClass());

  private volatile String myLastErrorSignature;
  private volatile long myLastErrorTime;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  @Override
  public final void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    if (!(request instanceof HttpServletRequest && response instanceof HttpServletResponse)) {
      chain.doFilter(request, response);
      return;
    }

    doHttpFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);
  }

  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    boolean beforeSuccess = doBeforeSafe(request, response);
    boolean success = false;
    // The finally block makes doAfter run even when the chain throws; the chain's exception still
    // propagates afterwards.
    try {
      chain.doFilter(request, response);
      success = true;
    } finally {
      if (beforeSuccess) {
        doAfterSafe(request, response, success);
      }
    }
  }

  protected final boolean doAfterSafe(HttpServletRequest request, HttpServletResponse response,
    boolean chainSucceeded)
  {
    boolean success = false;
    try {
      doAfter(request, response, chainSucceeded);
      success = true;
    } catch (Throwable t) {
      handleThrowable(t);
    }
    return success;
  }

  protected final boolean doBeforeSafe(HttpServletRequest request, HttpServletResponse response) {
    boolean success = false;
    try {
      doBefore(request, response);
      success = true;
    } catch (Throwable t) {
      handleThrowable(t);
    }
    return success;
  }

  protected void handleThrowable(Throwable t) {
    if (t == null)
      return;
    // ThreadDeath is rethrown so that stopping a thread is not swallowed.
    if (t instanceof ThreadDeath)
      throw (ThreadDeath) t;
    // A stopped service is expected here and is not logged.
    if (t instanceof StructureStoppedException)
      return;
    try {
      if (shouldBeLoggedAsError(t))
        myLogger.error("servlet-filter problem", t);
      else if (myLogger.isInfoEnabled())
        myLogger.info("servlet-filter problem", t);
    } catch (Throwable loggingFailure) {
      // Tests the original throwable, not the logging failure; any exception from logging itself
      // is dropped.
      if (t instanceof ThreadDeath)
        throw (ThreadDeath) t;
    }
  }

  protected boolean shouldBeLoggedAsError(Throwable t) {
    String signature = getThrowableSignature(t);
    long now = System.currentTimeMillis();
    // Only the most recent signature and time are kept, so two different errors that alternate are
    // each logged as an error every time.
    if (signature.equals(myLastErrorSignature) && now - myLastErrorTime < TIME_BETWEEN_REPEATING_MESSAGES) {
      return false;
    }
    myLastErrorSignature = signature;
    myLastErrorTime = now;
    return true;
  }

  @NotNull
  protected String getThrowableSignature(@NotNull Throwable t) {
    String result = t.getClass().getName();
    String message = t.getMessage();
    // For example, an IllegalStateException with message "x" gives
    // "java.lang.IllegalStateException: x". A null or empty message gives the class name alone.
    if (message != null && message.length() > 0)
      result = result + ": " + message;
    return result;
  }

  protected void doAfter(HttpServletRequest request, HttpServletResponse response, boolean chainSucceeded) {
  }

  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
  }
}
