/*
 * Base servlet filter that runs subclass hooks around the rest of the chain for HTTP requests and
 * passes any other request straight through. doFilter dispatches to doHttpFilter, which calls
 * doBefore, then the chain, then doAfter. Each hook is wrapped so that a throwable from it goes to
 * handleThrowable instead of reaching the container. Repeats of the same error within an hour are
 * logged at info rather than error level, using the last signature and time kept in two volatile
 * fields shared by all requests through this filter instance.
 */
package com.almworks.jira.structure.util.servlet;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.google.common.base.Throwables;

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
  /**
   * One hour in milliseconds (60*60*1000 = 3,600,000); an error with the same signature as the
   * last one is logged at error level again only after this much time has passed.
   */
  private static final long TIME_BETWEEN_REPEATING_MESSAGES = 60*60*1000L;

  private final Logger myLogger = LoggerFactory.getLogger(getClass());
  private volatile String myLastErrorSignature;
  private volatile long myLastErrorTime;

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
  }

  @Override
  public void destroy() {
  }

  /**
   * Final, so subclasses customize behavior only through doHttpFilter or the hooks; non-HTTP
   * requests skip the hooks entirely.
   */
  public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse)
      doHttpFilter((HttpServletRequest)servletRequest, (HttpServletResponse) servletResponse, filterChain);
    else
      filterChain.doFilter(servletRequest, servletResponse);

  }

  protected void doHttpFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
    // The chain runs even if doBefore failed, but doAfter is then skipped; if the chain throws,
    // doAfter still runs with chainSuccess false and the exception then propagates to the caller.
    boolean filterSuccess = doBeforeSafe(request, response);
    boolean chainSuccess = false;
    try {
      chain.doFilter(request, response);
      chainSuccess = true;
    } finally {
      // TODO should we always call doAfter even if chain fails?
      if (filterSuccess)
        doAfterSafe(request, response, chainSuccess);
    }
  }

  /**
   * Returns whether doAfter finished without throwing; any throwable goes to handleThrowable,
   * which rethrows only fatal JVM errors.
   */
  protected final boolean doAfterSafe(HttpServletRequest request, HttpServletResponse response, boolean chainSuccess) {
    boolean success = false;
    try {
      doAfter(request, response, chainSuccess);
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

  protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
  }

  protected void doAfter(HttpServletRequest request, HttpServletResponse response, boolean chainSuccess) {
  }

  /**
   * Ignores null and any throwable whose root cause is StructureStoppedException, rethrows
   * ThreadDeath and VirtualMachineError so the thread or JVM still fails, and logs everything
   * else.
   */
  protected void handleThrowable(Throwable t) {
    if (t == null)
      return;
    if (t instanceof ThreadDeath) {
      throw (ThreadDeath) t;
    }
    if (t instanceof VirtualMachineError) {
      throw (VirtualMachineError) t;
    }
    if (Throwables.getRootCause(t) instanceof StructureStoppedException)
      return;
    // Failures while logging are swallowed so that a broken logger cannot turn a hook problem into
    // a request failure.
    try {
      if (shouldBeLoggedAsError(t)) {
        myLogger.error("servlet-filter problem", t);
      } else if (myLogger.isInfoEnabled()) {
        myLogger.info("servlet-filter problem", t);
      }
    } catch (Exception | LinkageError e) {
    }
  }

  /**
   * By default, we log only stripes of error stacktraces, but not too often.
   * It might be needed to return true here, if some important errors are lost because of narrowed logging.
   * @return true to allow a throwable to be logged as error
   */
  protected boolean shouldBeLoggedAsError(Throwable t) {
    String signature = getThrowableSignature(t);
    long now = System.currentTimeMillis();
    // Example: two identical exceptions 10 minutes apart return true and then false; a different
    // signature in between replaces the stored one, so alternating errors are each logged as
    // errors.
    if (signature.equals(myLastErrorSignature) && (now - myLastErrorTime < TIME_BETWEEN_REPEATING_MESSAGES))
      return false;
    myLastErrorSignature = signature;
    myLastErrorTime = now;
    return true;
  }

  /**
   * The signature is the class name, plus ": " and the message when it is non-empty, so the same
   * type with different messages counts as a different error.
   */
  protected @NotNull String getThrowableSignature(@NotNull Throwable t) {
    String s = t.getClass().getName();
    String m = t.getMessage();
    if (m != null && m.length() > 0) s += (": " + m);
    return s;
  }
}
