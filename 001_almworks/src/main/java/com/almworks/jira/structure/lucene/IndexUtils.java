/*
 * Clears the Lucene searchers that JIRA caches for each thread, so that the next search opens
 * current ones. Any error is logged at debug level and never thrown.
 */
package com.almworks.jira.structure.lucene;

import com.atlassian.jira.issue.index.DefaultIndexManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexUtils {
  private static final Logger log = LoggerFactory.getLogger(IndexUtils.class);

  public static void flushThreadLocalSearchers() {
    // flush thread-local Lucene searchers used by JIRA
    try {
      DefaultIndexManager.flushThreadLocalSearchers();
    } catch (Exception e) {
      log.debug("problem clearing thread local searchers", e);
    }
  }
}
