/*
 * Sets up Jira's per-thread request environment on construction and tears it down in clear, so an
 * instance should be created and cleared on the thread that runs the work. clear runs each cleanup
 * step in its own try, so one failure does not skip the others. onOpenTransaction logs when
 * postCall reports an open transaction.
 */
package com.almworks.jira.structure.services;

import com.atlassian.core.logging.ThreadLocalErrorCollection;
import com.atlassian.jira.security.JiraAuthenticationContextImpl;
import com.atlassian.jira.util.thread.JiraThreadLocalUtils;

import org.apache.log4j.Logger;

final class JiraThreadEnv implements JiraThreadLocalUtils.ProblemDeterminationCallback {
  private static final Logger logger4j = Logger.getLogger(SingleThreadJobManager.class);

  JiraThreadEnv() {
    init();
  }

  private void init() {
    JiraThreadLocalUtils.preCall();
  }

  public void clear() {
    try {
      JiraThreadLocalUtils.postCall(logger4j, this);
    } catch (Exception e) {
      logger4j.error("error clearing job", e);
    }

    try {
      ThreadLocalErrorCollection.clear();
    } catch (Exception e) {
      logger4j.error("error clearing job", e);
    }

    try {
      JiraAuthenticationContextImpl.clearRequestCache();
    } catch (Exception e) {
      logger4j.error("error clearing job", e);
    }
  }

  public void onOpenTransaction() {
    logger4j.error(this + " is cleared with open transaction");
  }
}
