/*
 * Prepares JIRA thread-local state for a job thread: the constructor calls
 * JiraThreadLocalUtils.preCall and, when the emulation flag is on and no request is bound, binds a
 * fake servlet request built from the base URL. Callers must call clear afterward, which unbinds
 * only a request this instance bound and then calls postCall.
 */
package com.almworks.structure.commons.lifecycle;

import com.almworks.jira.structure.api.darkfeature.DarkFeatures;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.util.FakeServletRequest;
import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;
import com.atlassian.jira.web.ExecutingHttpRequest;

import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets up and tears down the JIRA thread-local environment for a job thread, optionally emulating an HTTP request.
 */
public final class JiraThreadEnv {
  private static final Logger log = LoggerFactory.getLogger(JiraThreadEnv.class);
  /**
   * Read once when the class loads, so later flag changes do not affect this class.
   */
  private static final boolean EMULATE_HTTP_REQUEST = DarkFeatures.getBoolean("structure.job.emulateHttpRequest", false);
  /**
   * True only while this instance bound the request, so clear never unbinds a request set up
   * elsewhere.
   */
  private boolean myServletRequestInstalled;

  public JiraThreadEnv() {
    init();
  }

  private void init() {
    JiraThreadLocalUtils.preCall();
    initServletRequest();
  }


  private void initServletRequest() {
    if (!EMULATE_HTTP_REQUEST)
      return;

    try {
      if (ExecutingHttpRequest.get() == null) {
        ExecutingHttpRequest.set(new ContextPathRequest(), null);
        myServletRequestInstalled = true;
      }
    } catch (Exception e) {
      log.error("error initializing job", e);
    }
  }

  public void clear() {
    clearServletRequest();
    JiraThreadLocalUtils.postCall();
  }

  private void clearServletRequest() {
    if (!EMULATE_HTTP_REQUEST)
      return;

    try {
      if (myServletRequestInstalled) {
        // Reset first so a repeated clear call does nothing.
        myServletRequestInstalled = false;
        ExecutingHttpRequest.clear();
      }
    } catch (Exception e) {
      log.error("error clearing job", e);
    }
  }

  /**
   * Returns the path part of the base URL, so a base URL with path /jira yields /jira. Any
   * failure, including LinkageError, yields an empty string.
   */
  private static String getContextPath() {
    try {
      return new URL(StructureUtil.getBaseUrl()).getPath();
    } catch (Exception | LinkageError e) {
      log.warn("Error getting contextPath, defaulting to empty string", e);
      return "";
    }
  }

  private static class ContextPathRequest extends FakeServletRequest {
    /**
     * Computed on the first getContextPath call, then reused.
     */
    private final StrongLazyReference<String> myContextPath = StrongLazyReference.create(JiraThreadEnv::getContextPath);

    @Override
    public String getRequestURI() {
      return StructureUtil.getBaseUrl();
    }

    @Override
    public StringBuffer getRequestURL() {
      return new StringBuffer(getRequestURI());
    }

    @Override
    public String getContextPath() {
      return myContextPath.get();
    }
  }
}
